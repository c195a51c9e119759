package io.priratia.whooptasker.protocol

import java.util.UUID

/**
 * WHOOP generation, detected from the digit after "whoop" in the strap's advertised name
 * (5 or higher means Gen5). Each generation carries its service and command characteristic UUIDs.
 */
enum class Gen(val serviceUuid: UUID, val cmdToUuid: UUID) {
    GEN4(
        UUID.fromString(""),
        UUID.fromString(""),
    ),
    GEN5(
        UUID.fromString(""),
        UUID.fromString(""),
    );

    companion object {
        fun fromDeviceName(name: String?): Gen {
            val n = name.orEmpty()
            val digit = Regex("""(?i)whoop\s*([0-9])""").find(n)?.groupValues?.get(1)?.toIntOrNull()
            return if (digit != null && digit >= 5) GEN5 else GEN4
        }
    }
}
