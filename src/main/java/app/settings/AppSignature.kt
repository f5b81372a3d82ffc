package app.settings

import android.content.pm.PackageManager
import android.os.Build
import android.view.Window
import android.view.WindowManager
import codec.CodecProvider
import java.security.MessageDigest
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.Locale

class AppSignature {
    companion object {
        /**
         * Request key of the places API: the first eight bytes of the SHA-1 of both coordinates
         * with six decimals, as a non-negative number.
         */
        fun sign(first: Double, second: Double): Long {
            val text = String.format(Locale.US, "%.6f,%.6f", first, second)
            val digest = MessageDigest.getInstance("SHA1").digest(text.toByteArray())
            return ByteBuffer.wrap(digest).long and Long.MAX_VALUE
        }

        /**
         * Returns the encoded signature digest of the given package. Returns null if it
         * cannot be loaded.
         */
        fun getSignatureHash(
            packageManager: PackageManager,
            packageName: String
        ): String? {
            // Any failure, such as an unknown package or an unavailable algorithm, is printed and
            // yields null instead of propagating.
            return try {
                val digest = computeSignatureDigest(packageManager, packageName)
                CodecProvider.instance().encoder().encode(digest)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        @Throws(PackageManager.NameNotFoundException::class, NoSuchAlgorithmException::class)
        private fun computeSignatureDigest(
            manager: PackageManager,
            packageName: String
        ): ByteArray {
            // Only the first signer certificate is hashed, so a package with several signers is
            // identified by that one alone.
            val md = MessageDigest.getInstance("SHA1")
            // signingInfo exists only from Android P; older releases read the deprecated
            // signatures field.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = manager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                md.digest(packageInfo.signingInfo.apkContentsSigners[0].toByteArray())
            } else {
                // Below Android P the signatures are read from packageInfo.signatures.
                @Suppress("DEPRECATION")
                val packageInfo = manager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                md.digest(packageInfo.signatures[0].toByteArray())
            }
        }

        fun addSecureFlag(window: Window) {
            // Keeps the window out of screenshots and the recent-apps preview.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        /**
         * Infix xor binds looser than *, so the product is XORed with the referrer key. Example:
         * value 1.5 gives 1500, multiplier 2.6 gives 3, product 4500.
         */
        fun computeKey(value: Double, multiplier: Double): Long {
            val roundedValue = Math.round(value * 1000)
            val roundedMultiplier = Math.round(multiplier)
            return roundedValue * roundedMultiplier xor InstallReferrerRetriever.referrerKey()
        }
    }
}
