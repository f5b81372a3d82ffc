/*
 * Builds DPoP proof JWTs signed with an EC key held by KeyStoreManager under a given alias.
 * createProof fetches the key pair, puts fixed headers and the htm and htu claims first, then adds
 * caller claims. Its header embeds the public key as a JWK from publicJwk, which pads each
 * coordinate to the curve's byte length through encodeX, encodeY and toFixedBytes. Both entry
 * points throw IllegalArgumentException when the alias has no key entry, so generateKey must have
 * run first.
 */
package dpop

import android.net.Uri
import android.util.Base64
import io.jsonwebtoken.Jwts
import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyPair
import java.security.interfaces.ECPublicKey
import java.security.spec.ECParameterSpec
import java.security.spec.EllipticCurve
import java.util.Date
import java.util.UUID

object DpopProof {
    @JvmStatic
    fun publicJwk(keyAlias: String): JSONObject {
        val keyPair: KeyPair = KeyStoreManager.getKeyPair(keyAlias) ?: throw IllegalArgumentException("KeyPair data cannot be retrieved")
        val rsp = JSONObject()
        rsp.put("kty", keyPair.public.algorithm)
        rsp.put("use", "sig")

        // The cast throws ClassCastException for a non-EC key.
        val pub = keyPair.public as ECPublicKey
        val params: ECParameterSpec = pub.params
        val curve: EllipticCurve = params.curve
        // For example, a 256-bit field gives "P-256".
        rsp.put("crv", "P-" + curve.field.fieldSize)
        // Base64.encodeToString appends a line break, trim drops it
        rsp.put("x", encodeX(pub).trim().toString())
        rsp.put("y", encodeY(pub).trim().toString())
        return rsp
    }

    fun createProof(
        keyAlias: String,
        httpMethod: String,
        httpUri: Uri,
        claims: Map<String, String>?
    ): String {
        val pair = KeyStoreManager.getKeyPair(keyAlias) ?: throw IllegalArgumentException("KeyPair data cannot be retrieved")
        val builder = Jwts.builder()
                .setHeaderParam("typ", "dpop+jwt")
                .setHeaderParam("alg", "ES256")
                .setHeaderParam("jwk", publicJwk(keyAlias))
                .setId(UUID.randomUUID().toString())
                .claim("htm", httpMethod)
                .claim("htu", httpUri.toString())

        if (claims != null) {
            // Caller values under htm or htu are skipped, so the request method and URI always
            // come from the parameters.
            for (claim in claims.keys) {// do not override mandatory claims
                if (!("htm" == claim || "htu" == claim)) {
                    builder.claim(claim, claims[claim])
                }
            }
        }

        // iat is the signing time.
        return builder.setIssuedAt(Date())
                .signWith(pair.private)
                .compact()
    }


    fun encodeX(ecPublicKey: ECPublicKey): CharSequence {
        val coordinate = ecPublicKey.w.affineX
        // Rounds bits up to whole bytes: 256 gives (256+7)/8 = 32, and 521 gives 66.
        val size = (ecPublicKey.params.curve.field.fieldSize + 7) / 8
        return Base64.encodeToString(toFixedBytes(coordinate, size), Base64.URL_SAFE or Base64.NO_PADDING)
    }

    fun encodeY(ecPublicKey: ECPublicKey): CharSequence {
        val coordinate = ecPublicKey.w.affineY
        val size = (ecPublicKey.params.curve.field.fieldSize + 7) / 8
        return Base64.encodeToString(toFixedBytes(coordinate, size), Base64.URL_SAFE or Base64.NO_PADDING)
    }

    /**
     * Returns value as exactly size big-endian bytes. BigInteger.toByteArray may add a leading
     * sign byte or yield fewer bytes. Example: 33 raw bytes with size 32 gives len 32, copied from
     * raw[1]. 31 raw bytes are copied to out[1..31], leaving out[0] zero.
     */
    private fun toFixedBytes(value: BigInteger, size: Int): ByteArray {
        val raw = value.toByteArray()
        val out = ByteArray(size)
        val len = minOf(raw.size, size)
        System.arraycopy(raw, raw.size - len, out, size - len, len)
        return out
    }
}
