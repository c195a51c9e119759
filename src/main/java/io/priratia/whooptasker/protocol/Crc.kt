/*
 * Computes three checksums over byte arrays; Frames uses crc8 and crc16Modbus for the Gen4 and
 * Gen5 headers and crc32 for the padded payload.
 */
package io.priratia.whooptasker.protocol

/**
 * Checksums: CRC-8/SMBUS, CRC-32/IEEE, CRC-16/MODBUS.
 */
object Crc {
    private val crc8Table: IntArray = IntArray(256) { i ->
        var c = i
        // Table entry i is byte i put through eight MSB-first steps with polynomial 0x07.
        repeat(8) { c = if (c and 0x80 != 0) ((c shl 1) xor 0x07) else (c shl 1) }
        c and 0xFF
    }

    private val crc32Table: IntArray = IntArray(256) { i ->
        var c = i
        // LSB-first steps with the reflected polynomial.
        repeat(8) { c = if (c and 1 != 0) ((c ushr 1) xor 0xEDB88320.toInt()) else (c ushr 1) }
        c
    }

    fun crc8(data: ByteArray): Int {
        var crc = 0x00
        for (b in data) crc = crc8Table[(crc xor b.toInt()) and 0xFF]
        return crc
    }

    /** Reflected CRC-32/IEEE, init 0xFFFFFFFF, final complement. */
    fun crc32(data: ByteArray): Long {
        var crc = -1
        for (b in data) crc = crc32Table[(crc xor b.toInt()) and 0xFF] xor (crc ushr 8)
        // inv applies the final complement, and the mask turns the result into a non-negative
        // 32-bit Long.
        return (crc.inv().toLong()) and 0xFFFFFFFFL
    }

    fun crc16Modbus(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            // Bit by bit, with no table.
            repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else (crc shr 1) }
        }
        return crc and 0xFFFF
    }
}
