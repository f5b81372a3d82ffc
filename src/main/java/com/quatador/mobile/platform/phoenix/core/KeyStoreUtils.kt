/*
 * Manages one elliptic-curve key pair on secp256r1 and uses it to encrypt, decrypt, sign and
 * publish a JWK. The pair is made through the "BC" provider and saved in encrypted preferences as
 * URL-safe Base64 X.509 and PKCS#8 strings. getDcrKeyPair prefers those saved strings and falls
 * back to the Android keystore entry named "dcrKey". The three crypto methods each check
 * availability first and then fetch the pair through getDcrKeyPair, while sign and
 * generateJwkFromPublicKey take their keys as arguments. clearDcrKeyPair removes only the
 * preference copy, so a keystore entry, if present, still satisfies isDcrKeyPairAvailable
 * afterwards.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.KDF2BytesGenerator
import org.bouncycastle.jce.spec.IESParameterSpec

internal object KeyStoreUtils {
    /**
     * Alias of the key entry in the Android keystore, read by getDcrKeyPair and
     * isDcrKeyPairAvailable.
     */
    private const val KEY_NAME = "dcrKey"
    /**
     * Preference keys under which saveDcrKeyPair stores the two encoded halves and clearDcrKeyPair
     * removes them.
     */
    private const val KEY_PUBLIC_NAME = "dcrPublicKey"
    private const val KEY_PRIVATE_NAME = "dcrPrivateKey"
    private const val ELLIPTIC_CURVE_PARAMETER_SPEC = "secp256r1"

    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun encrypt(context: Context, data: String): String {
        if (!isDcrKeyPairAvailable(context)) return data
        // Returns an empty string when availability was reported but no pair could be built, for
        // example when the stored strings are blank and no keystore entry exists.
        val keyPair = getDcrKeyPair(context) ?: return ""
        val publicKey = keyPair.public
        val cipher: Cipher = Cipher.getInstance(publicKey.algorithm)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // Base64.DEFAULT inserts line breaks; decrypt decodes with the same flag, so the two are
        // meant to be used as a pair.
        return Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.DEFAULT)
    }

    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun decrypt(context: Context, data: String): String {
        if (!isDcrKeyPairAvailable(context)) return data
        val keyPair = getDcrKeyPair(context) ?: return ""
        val privateKey = keyPair.private
        val cipher: Cipher = Cipher.getInstance(privateKey.algorithm)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        // Kotlin's toByteArray in encrypt defaults to UTF-8, so decoding as UTF-8 restores the
        // original text.
        return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8)
    }

    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun decryptWithECIESEncryptionCofactorVariableIVX963SHA256AESGCM(context: Context, data: String): String {
        // Only the preference-stored pair is checked here, whereas decrypt also accepts the
        // keystore entry.
        if (!isBouncyCastleDcrKeyPairAvailable(context)) return data
        val keyPair = getDcrKeyPair(context) ?: return ""
        val privateKey: PrivateKey = keyPair.private

        // Expects URL-safe Base64, unlike decrypt, which expects the default alphabet.
        val ciphertext = Base64.decode(data, Base64.URL_SAFE)
        // Arguments in order: no derivation or encoding vector, a 128-bit MAC key, a 128-bit
        // cipher key and no nonce.
        val spec = IESParameterSpec(null, null, 128, 128, null)
        // ECIES with ECDH agreement, KDF2 over SHA-256 and an AES-GCM block cipher
        val cipher = IesCipher(IesEngine(ECDHBasicAgreement(), KDF2BytesGenerator(SHA256Digest()), AesGcmCipher()), 16)
        cipher.engineInit(Cipher.DECRYPT_MODE, privateKey, spec, SecureRandom())

        // String(bytes) uses the platform default charset, which is UTF-8 on Android.
        return String(cipher.engineDoFinal(ciphertext, 0, ciphertext.size))
    }

    @JvmStatic
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun generateDCRKeyPair(): KeyPair {
        // Throws NoSuchProviderException if no provider named "BC" is registered.
        val keyGenerator: KeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "BC")
        keyGenerator.initialize(
            ECGenParameterSpec(ELLIPTIC_CURVE_PARAMETER_SPEC)
        )
        return keyGenerator.generateKeyPair()
    }

    @JvmStatic
    fun generateJwkFromPublicKey(publicKey: PublicKey): JsonObject {
        val jwk = JsonObject()
        jwk.addProperty("kty", publicKey.algorithm)
        jwk.addProperty("use", "sig")
        val ecPublicKey = publicKey as ECPublicKey
        // For secp256r1 the field size is 256 bits, so the value is "P-256".
        jwk.addProperty("crv", "P-" + ecPublicKey.params.curve.field.fieldSize)

        // Android Base64 without NO_WRAP ends its output with a newline, and trim removes it;
        // padding characters stay.
        var x = Base64.encodeToString(ecPublicKey.w.affineX.toByteArray(), Base64.URL_SAFE)
        x = x.trim()
        jwk.addProperty("x", x)

        var y = Base64.encodeToString(ecPublicKey.w.affineY.toByteArray(), Base64.URL_SAFE)
        y = y.trim()
        jwk.addProperty("y", y)

        return jwk
    }

    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getDcrKeyPair(context: Context): KeyPair? {
        val sharedPrefs = DcrPreferences.createEncryptedPreferences(context)

        val publicKey = sharedPrefs.getString(KEY_PUBLIC_NAME, null)
        val privateKey = sharedPrefs.getString(KEY_PRIVATE_NAME, null)
        val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // Load from generated key pair prefs stored if DCR initially created the generated key pair w/ BouncyCastle
        if (!publicKey.isNullOrBlank() && !privateKey.isNullOrBlank()) {
            val bouncyCastleKeyFactory = KeyFactory.getInstance("EC", "BC")
            val generatedX509PublicKey = bouncyCastleKeyFactory.generatePublic(X509EncodedKeySpec(
                    Base64.decode(publicKey, Base64.URL_SAFE)))
            val generatedPKCS8PrivateKey = bouncyCastleKeyFactory.generatePrivate(PKCS8EncodedKeySpec(
                    Base64.decode(privateKey, Base64.URL_SAFE)))
            return KeyPair(generatedX509PublicKey, generatedPKCS8PrivateKey)
        }

        // Otherwise return the key pair kept in the Android keystore
        if (keyStore.isKeyEntry(KEY_NAME)) {
            // Keystore entries take a null password; the public half comes from the certificate
            // stored with the entry.
            val preAndroidDcrPrivateKey = keyStore.getKey(KEY_NAME, null) as PrivateKey
            val androidDcrPublicKey = keyStore.getCertificate(KEY_NAME).publicKey
            return KeyPair(androidDcrPublicKey, preAndroidDcrPrivateKey)
        }
        return null
    }

    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun isBouncyCastleDcrKeyPairAvailable(context: Context): Boolean {
        val sharedPrefs = DcrPreferences.createEncryptedPreferences(context)
        // Counts only non-null values, so stored blank strings are still reported as available.
        return (sharedPrefs.getString(KEY_PUBLIC_NAME, null) != null &&
                sharedPrefs.getString(KEY_PRIVATE_NAME, null) != null)
    }

    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun isDcrKeyPairAvailable(context: Context): Boolean {
        val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // True if either source holds a key, matching the two branches of getDcrKeyPair.
        return (isBouncyCastleDcrKeyPairAvailable(context) || keyStore.isKeyEntry(KEY_NAME))
    }

    @JvmStatic
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun sign(input: String, keyPair: KeyPair): String {
        val privateKey: PrivateKey = keyPair.private

        // "UTF8" is an alias the JDK accepts for UTF-8.
        val charset = Charset.forName("UTF8")
        val payload = input.toByteArray(charset)

        // The JCA returns the ECDSA signature DER-encoded; it is then Base64-encoded URL-safe,
        // with the trailing newline trimmed.
        val s: Signature = Signature.getInstance("SHA256withECDSA")
        s.initSign(privateKey)
        s.update(payload)
        val signature = s.sign()

        return Base64.encodeToString(signature, Base64.URL_SAFE).trim()
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun clearDcrKeyPair(context: Context) {
        val sharedPrefs = DcrPreferences.createEncryptedPreferences(context)
        val editor = sharedPrefs.edit()
        editor.remove(KEY_PUBLIC_NAME)
        editor.remove(KEY_PRIVATE_NAME)
        editor.apply()
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun saveDcrKeyPair(context: Context, keyPair: KeyPair) {
        // keyPair.public.encoded is X.509 and keyPair.private.encoded is PKCS#8, the same formats
        // getDcrKeyPair decodes with the "BC" KeyFactory.
        val encodedPublicKey = String(Base64.encode(keyPair.public.encoded, Base64.URL_SAFE))
        val encodedPrivateKey = String(Base64.encode(keyPair.private.encoded, Base64.URL_SAFE))
        val sharedPrefs = DcrPreferences.createEncryptedPreferences(context)
        val editor = sharedPrefs.edit()
        editor.putString(KEY_PUBLIC_NAME, encodedPublicKey)
        editor.putString(KEY_PRIVATE_NAME, encodedPrivateKey)
        // apply() writes asynchronously and does not report failure.
        editor.apply()
    }
}
