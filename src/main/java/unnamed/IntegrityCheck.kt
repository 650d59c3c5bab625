/*
 * Hashes with SHA-256 each certificate that signs the installed package and compares it with a hex
 * string read from resources. The check fails when the signers cannot be read or there are none.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.larkrelay.android.R
import java.security.MessageDigest

/** The installed package must be signed by the release certificate alone. */
object IntegrityCheck {
    fun isIntact(context: Context): Boolean {
        val expected = context.getString(R.string.release_cert_sha256)
        // From API 28 the signing info gives the signers of the APK contents, and older releases
        // use the deprecated signature list. Any exception here becomes null.
        val signers: Array<Signature>? = runCatching {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            }
        }.getOrNull()
        if (signers.isNullOrEmpty()) return false
        val digest = MessageDigest.getInstance("SHA-256")
        // Each certificate's bytes become lowercase two-digit hex with no separators, so the
        // resource must be written the same way. One mismatching signer fails the whole check.
        return signers.all { sig -> digest.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) } == expected }
    }
}
