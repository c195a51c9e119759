package io.priratia.whooptasker.protocol

import java.security.SecureRandom

/** Command-layer invariants for WHOOP haptics. */
object WhoopCommands {
    const val PACKET_TYPE_COMMAND = 0x23

    /** Opcode that starts a Gen4 buzz. */
    const val OPCODE_RUN_HAPTICS_PATTERN = 0x4F   // Gen4

    /** Gen5 (WHOOP 5.0) buzz opcode. */
    const val OPCODE_RUN_HAPTIC_PATTERN_MAVERICK = 0x13

    /** Stops a running haptic pattern. */
    const val OPCODE_STOP_HAPTICS = 0x7A

    /** Gen5 loop value for continuous buzzing. */
    const val GEN5_CONTINUOUS_LOOP = 0x07

    /** Highest Gen5 pattern value accepted by [validPatterns]. */
    const val MAX_GEN5_LOOP = 6

    /** Allowlist: only these opcodes pass the send gate. */
    private val ALLOWED_OPCODES: Map<Gen, Set<Int>> = mapOf(
        Gen.GEN4 to setOf(OPCODE_RUN_HAPTICS_PATTERN, OPCODE_STOP_HAPTICS),
        Gen.GEN5 to setOf(OPCODE_RUN_HAPTIC_PATTERN_MAVERICK, OPCODE_STOP_HAPTICS),
    )

    /** Valid pattern ids for a generation. */
    fun validPatterns(gen: Gen): Set<Int> = when (gen) {
        Gen.GEN4 -> setOf(0x00, 0x01, 0x02)
        Gen.GEN5 -> (0..MAX_GEN5_LOOP).toSet()
    }

    /** Per-generation default pattern. */
    fun defaultPattern(gen: Gen): Int = when (gen) {
        Gen.GEN4 -> 0x02
        Gen.GEN5 -> 0x01
    }

    // Random sequence byte in 0xA0..0xFF.
    private val rng = SecureRandom()
    fun randomSeq(): Int = 0xA0 + rng.nextInt(96)

    // ---- Frame builders ----

    /** Universal buzz frame the app sends; pattern meaning depends on gen. */
    fun buzzFrame(pattern: Int, gen: Gen, seq: Int = randomSeq()): ByteArray {
        require(pattern in validPatterns(gen)) { "invalid pattern $pattern for $gen" }
        return when (gen) {
            Gen.GEN4 -> command(seq, OPCODE_RUN_HAPTICS_PATTERN,
                byteArrayOf(pattern.toByte(), 0, 0, 0, 0), gen)
            Gen.GEN5 -> gen5LoopFrame(pattern, seq)
        }
    }

    /** Gen5 buzz frame with the loop count in the last body byte. */
    fun gen5LoopFrame(loop: Int, seq: Int = randomSeq()): ByteArray {
        require(loop in 0..255) { "loop out of range: $loop" }
        val body = ByteArray(12)
        body[0] = 0x01
        body[1] = 0x2F
        body[2] = 0x98.toByte()
        body[11] = loop.toByte()  // loop count
        return command(seq, OPCODE_RUN_HAPTIC_PATTERN_MAVERICK, body, Gen.GEN5)
    }

    /** Stop frame (0x7A with body 00). */
    fun stopHapticsFrame(gen: Gen, seq: Int = randomSeq()): ByteArray =
        command(seq, OPCODE_STOP_HAPTICS, byteArrayOf(0x00), gen)

    // ---- Internals ----

    internal fun command(seq: Int, opcode: Int, body: ByteArray, gen: Gen): ByteArray {
        val allowed = ALLOWED_OPCODES.getValue(gen)
        require(opcode in allowed) { "opcode 0x${opcode.toString(16)} is not on the haptics allowlist for $gen" }
        require(seq in 0..255) { "seq out of range: $seq" }
        val inner = byteArrayOf(PACKET_TYPE_COMMAND.toByte(), seq.toByte(), opcode.toByte()) + body
        return Frames.buildFrame(inner, gen)
    }
}
