/*
 * Plain JUnit checks. The frame builder must match given byte examples for each generation,
 * command and frame builders must throw for arguments outside their rules, and Gen must follow the
 * device name.
 */
package io.priratia.whooptasker

import io.priratia.whooptasker.protocol.Frames
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.protocol.WhoopCommands
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtocolTest {
    /**
     * Turns space-separated hex pairs into bytes.
     */
    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test fun framesMatchTheKnownExamples() {
        assertArrayEquals(hex("AA 08 00 A8 23 0E 16 00 11 47 C5 85"), Frames.buildFrame(hex("23 0E 16 00"), Gen.GEN4))
        assertArrayEquals(hex("AA 01 08 00 00 01 E6 71 23 01 91 01 36 3E 5C 8D"), Frames.buildFrame(hex("23 01 91 01"), Gen.GEN5))
    }

    @Test fun innerCommandIsPaddedToFourBytes() {
        val frame = Frames.buildFrame(hex("23 0E 16"), Gen.GEN4)
        // A three-byte inner command must give the same frame as that command with a zero byte
        // appended.
        assertArrayEquals(Frames.buildFrame(hex("23 0E 16 00"), Gen.GEN4), frame)
    }

    @Test fun commandsStayInsideTheirRules() {
        assertThrows(IllegalArgumentException::class.java) { WhoopCommands.buzzFrame(3, Gen.GEN4) }
        assertThrows(IllegalArgumentException::class.java) { WhoopCommands.buzzFrame(7, Gen.GEN5) }
        assertThrows(IllegalArgumentException::class.java) {
            WhoopCommands.command(0xA0, WhoopCommands.OPCODE_RUN_HAPTIC_PATTERN_MAVERICK, byteArrayOf(), Gen.GEN4)
        }
    }

    @Test fun generationFollowsTheDigitInTheName() {
        assertEquals(Gen.GEN5, Gen.fromDeviceName("WHOOP 5.0 5A0001"))
        assertEquals(Gen.GEN4, Gen.fromDeviceName("WHOOP 4A0001"))
        assertEquals(Gen.GEN4, Gen.fromDeviceName("WHOOP"))
        // A bare name and a missing name both fall back to GEN4.
        assertEquals(Gen.GEN4, Gen.fromDeviceName(null))
    }
}
