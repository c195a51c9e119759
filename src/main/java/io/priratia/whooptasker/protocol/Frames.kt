package io.priratia.whooptasker.protocol

/**
 * Transport framing: a command is padded to a 4-byte boundary and wrapped with a
 * generation-specific header.
 */
object Frames {
    const val SOF = 0xAA

    /** Zero-pad a payload to a 4-byte boundary; always returns a copy. */
    fun pad4(data: ByteArray): ByteArray {
        val rem = data.size % 4
        return if (rem == 0) data.copyOf() else data.copyOf(data.size + (4 - rem))
    }

    /** Wrap a padded inner command in the transport envelope. */
    fun buildFrame(inner: ByteArray, gen: Gen): ByteArray {
        val innerP = pad4(inner)
        val dataLen = innerP.size + 4
        val header = when (gen) {
            Gen.GEN4 -> gen4Header(dataLen)
            Gen.GEN5 -> gen5Header(dataLen)
        }
        val c32 = Crc.crc32(innerP)
        return header + innerP + le(c32, 4)
    }

    /** The low [n] bytes of [v], little-endian. */
    private fun le(v: Long, n: Int): ByteArray = ByteArray(n) { ((v shr (8 * it)) and 0xFF).toByte() }

    private fun gen4Header(dataLen: Int): ByteArray {
        val lenBytes = byteArrayOf((dataLen and 0xFF).toByte(), ((dataLen shr 8) and 0xFF).toByte())
        val c = Crc.crc8(lenBytes)
        return byteArrayOf(SOF.toByte(), lenBytes[0], lenBytes[1], (c and 0xFF).toByte())
    }

    private fun gen5Header(dataLen: Int): ByteArray {
        val head = byteArrayOf(SOF.toByte(), 0x01) + le(dataLen.toLong(), 2) + byteArrayOf(0x00, 0x01)
        val c = Crc.crc16Modbus(head)
        return head + le(c.toLong(), 2)
    }
}
