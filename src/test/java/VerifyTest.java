/*
 * Captures standard output while both verifiers run and compares it with the exact lines expected.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class VerifyTest {
    /** Each verifier prints one OK line for every class it checks. */
    @Test void everyCheckedClassGetsAnOkLine() throws Exception {
        PrintStream out = System.out; ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // The finally block restores the real stdout even if a verifier throws, so the failure is
        // not swallowed along with the captured output.
        try { VerifyLegacy.main(new String[0]); VerifyLegion.main(new String[0]); } finally { System.setOut(out); }
        String p = "VERIFY-OK: ru.calrarel.legacy.", q = "VERIFY-OK ru.calrarel.legacy."; // VerifyLegion prints no colon
        // Equality is exact, so the order, the count, VerifyLegacy's lines coming first and the
        // final newline all matter.
        assertEquals(p + "LegionSeal059\n" + p + "LegionSeal059$Legion\n" + p + "LegionSeal059$Buff\n" + p + "LegionSeal059$Zone\n" + p + "ThreeUltimates\n"
            + q + "LegionSeal059\n" + q + "LegionStage061\n" + q + "ThreeUltimates\n" + q + "client.AbilitiesGuide\n", printed.toString(StandardCharsets.UTF_8));
    }
}
