/*
 * Calls Nhm.main on a temporary folder and checks the exit code and output: once for the dirs
 * command, then for malformed command lines that must explain the error and print usage.
 */
package taltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void dirsListsTheFolderItRunsIn(@TempDir File dir) throws Exception {
        // The file is new, so finding its name below proves dirs listed this folder.
        assertTrue(new File(dir, "listed-by-dirs.txt").createNewFile());
        Nhm.Run run = Nhm.main(dir, "dirs");
        // The output is passed as the assertion message so a failure shows what was printed.
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("listed-by-dirs.txt"), run.output);
    }

    @Test
    void mistakesPrintWhyAndTheUsage(@TempDir File dir) throws Exception {
        Nhm.Run none = Nhm.main(dir);
        // With no arguments only the output is checked, not the exit code.
        assertTrue(none.output.startsWith("Version 2.0 ("), none.output);
        assertTrue(none.output.contains("First argument must be a command option"), none.output);
        assertTrue(none.output.contains("TaltaRo usage"), none.output);

        Nhm.Run unknown = Nhm.main(dir, "backup", "--password", "secret", "--password=other");
        assertEquals(1, unknown.exitCode);
        assertTrue(unknown.output.contains("Unknown command backup"), unknown.output);
        assertTrue(unknown.output.contains("TaltaRo usage"), unknown.output);
        // Arguments are echoed by zero-based position: 2 is the value after --password and 3 the
        // inline form, and both are masked.
        assertTrue(unknown.output.contains("2 ****") && unknown.output.contains("3 --password=****"), unknown.output);
        assertFalse(unknown.output.contains("secret") || unknown.output.contains("other"), unknown.output);

        Nhm.Run extra = Nhm.main(dir, "archive", "nightly", dir.getPath(), "c:\\mariadb\\bin");
        assertEquals(1, extra.exitCode);
        assertTrue(extra.output.contains("Unexpected argument 'c:\\mariadb\\bin'"), extra.output);

        Nhm.Run badOption = Nhm.main(dir, "archive", "nightly", dir.getPath(), "--port", "x");
        assertEquals(1, badOption.exitCode);
        assertTrue(badOption.output.contains("--port") && badOption.output.contains("TaltaRo usage"), badOption.output);
    }
}
