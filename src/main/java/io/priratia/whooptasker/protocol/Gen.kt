package io.priratia.whooptasker.protocol

import java.util.UUID

/**
 * WHOOP generation, detected from the digit after "whoop" in the strap's advertised name
 * (5 or higher means Gen5). Each generation carries its service and command characteristic UUIDs.
 */
enum class Gen(val serviceUuid: UUID, val cmdToUuid: UUID) {
    GEN4(
        UUID.fromString("61080001-8d6d-82b8-614a-1c8cb0f8dcc6"),
        UUID.fromString("61080002-8d6d-82b8-614a-1c8cb0f8dcc6"),
    ),
    GEN5(
        UUID.fromString("fd4b0001-cce1-4033-93ce-002d5875f58a"),
        UUID.fromString("fd4b0002-cce1-4033-93ce-002d5875f58a"),
    );

    companion object {
        fun fromDeviceName(name: String?): Gen {
            val n = name.orEmpty()
            val digit = Regex("""(?i)whoop\s*([0-9])""").find(n)?.groupValues?.get(1)?.toIntOrNull()
            return if (digit != null && digit >= 5) GEN5 else GEN4
        }
    }
}
