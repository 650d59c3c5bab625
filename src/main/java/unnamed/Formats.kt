package unnamed

import java.util.Locale

object Formats {
    /** A byte count for display in decimal units, e.g. 1500 -> "1.5 KB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1000) return "$bytes B"
        var value = bytes / 1000.0
        for (unit in listOf("KB", "MB", "GB")) {
            if (value < 1000) return String.format(Locale.US, "%.1f %s", value, unit)
            value /= 1000
        }
        return String.format(Locale.US, "%.1f TB", value)
    }
}
