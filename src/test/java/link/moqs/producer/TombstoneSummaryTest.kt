/*
 * Tests TombstoneSummary.read on hand-built protobuf bytes. Only the abort message and each
 * cause's field 1 become lines. Cut-off input or an unknown wire type ends reading quietly, field
 * 0 and overlong varints throw, and input is read only up to a cap.
 */
package link.moqs.producer

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Produces a protobuf varint, low 7 bits first, with the high bit set on every byte but the last;
 * for example, 300 gives 172, then 2.
 */
fun varint(value: Int): ByteArray =
    if (value < 128) byteArrayOf(value.toByte()) else byteArrayOf((value and 127 or 128).toByte()) + varint(value ushr 7)

// A protobuf field of wire type 2 (length-delimited).
fun field(number: Int, value: ByteArray) = varint(number shl 3 or 2) + varint(value.size) + value

class TombstoneSummaryTest {
    private fun read(bytes: ByteArray) = TombstoneSummary.read(bytes.inputStream())

    @Test
    fun keepsAbortMessageAndCausesOnly() {
        // Field 2 is a varint and field 14 sits inside the cause, so neither appears in the
        // output; only the cause's field 1 does.
        val cause = varint(2 shl 3) + varint(300) + field(14, "nested".toByteArray()) + field(1, "SEGV".toByteArray())
        // The fixed64 and fixed32 fields are skipped, and field 1 is not printed at the top level.
        val input = varint(1 shl 3 or 1) + ByteArray(8) + varint(2 shl 3 or 5) + ByteArray(4) +
            field(1, "arm64".toByteArray()) + field(14, "abort".toByteArray()) + field(15, cause)
        assertEquals("abort\nSEGV\n", read(input))
    }

    @Test
    fun stopsAtTruncatedDataOrUnknownWireType() {
        val abort = field(14, "abort".toByteArray())
        // Declares 50 bytes but supplies only 10.
        assertEquals("abort\n", read(abort + varint(14 shl 3 or 2) + varint(50) + ByteArray(10)))
        // Cut inside a key, then inside a length.
        assertEquals("abort\n", read(abort + 0x80.toByte()))
        assertEquals("abort\n", read(abort + varint(14 shl 3 or 2) + 0x80.toByte()))
        // Wire type 3 is not handled, so reading stops there and keeps the earlier abort line.
        assertEquals("abort\n", read(abort + varint(14 shl 3 or 3) + abort))
    }

    @Test
    fun rejectsFieldZeroAndOverlongVarint() {
        assertEquals("Invalid trace field", assertThrows(IOException::class.java) { read(field(0, ByteArray(1))) }.message)
        assertEquals("Invalid trace varint", assertThrows(IOException::class.java) { read(ByteArray(10) { 0x80.toByte() } + 1) }.message)
    }

    @Test
    fun readsAtMost256KiB() {
        // Each byte 8 is a key for field 1 as a varint, and the next 8 is its value, so nothing
        // prints; 300 minus 256 KiB leaves 44 KiB unread.
        val stream = ByteArray(300 * 1024) { 8 }.inputStream()
        assertEquals("", TombstoneSummary.read(stream))
        assertEquals(44 * 1024, stream.available())
    }
}
