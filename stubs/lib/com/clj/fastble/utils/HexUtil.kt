// Stand-in for the FastBle library (not served by any registry): hex formatting for logs.
package com.clj.fastble.utils

object HexUtil {
    /** Two lower-case hex digits per byte, no separators: [0x9a, 0x01] gives "9a01". */
    @JvmStatic
    fun formatHexString(data: ByteArray?): String =
        data?.joinToString("") { String.format("%02x", it.toInt() and 0xff) } ?: ""
}
