/*
 * Formats a byte as two lowercase hex digits; -1 gives "ff".
 */
package app.session5

object ByteHexFormatter : (Byte) -> String {
    override fun invoke(byte: Byte): String {
        return String.format("%02x", byte)
    }
}
