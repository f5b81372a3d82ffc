/*
 * Creates and reads EC signing keys in the Android Keystore by alias. The KeyStore instance is
 * created once, on first use of keyStore. hasKey loads it before each query. getKeyPair returns
 * null for an unknown alias; otherwise it pairs the private key entry with the public key from
 * that entry's certificate.
 */
package dpop

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import javax.security.auth.x500.X500Principal

object KeyStoreManager {
    /**
     * Only creates the instance; it is usable once hasKey has called load.
     */
    private val keyStoreLazy = lazy {
        KeyStore.getInstance("AndroidKeyStore")
    }

    @JvmStatic
    fun generateKey(keyAlias: String) {
        val keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
        keyPairGenerator.initialize(buildKeySpec(keyAlias))

        // the generated pair is kept in the key store under keyAlias
        val keyPair = keyPairGenerator.genKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keyPair.private)
    }

    /**
     * The key can only sign, with SHA-256 over curve secp256r1. The certificate made for it
     * supplies the public key that getKeyPair returns.
     */
    private fun buildKeySpec(keyAlias: String): AlgorithmParameterSpec =
        KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setCertificateSubject(
                X500Principal(String.format("CN=%s", "KryptoNight"))
            )
            .build()

    @JvmStatic
    fun hasKey(keyAlias: String): Boolean {
        // load(null) must precede isKeyEntry, and it runs on every call.
        keyStore.load(null)
        return keyStore.isKeyEntry(keyAlias)
    }

    @JvmStatic
    fun getKeyPair(keyAlias: String): KeyPair? {
        if (!hasKey(keyAlias)) {
            return null
        }
        // Android Keystore entries take no password, so null is passed.
        val privateKey = keyStore.getKey(keyAlias, null) as PrivateKey
        val certificate = keyStore.getCertificate(keyAlias)
        val publicKey = certificate.publicKey

        return KeyPair(publicKey, privateKey)
    }

    val keyStore: KeyStore get() = keyStoreLazy.value
}
