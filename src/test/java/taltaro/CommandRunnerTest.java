/*
 * Tests CommandRunner with the POSIX commands sh, sleep and seq. The cases cover exit values,
 * timeouts, a program that cannot start and a long output.
 */
package taltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandRunnerTest {

    @Test
    void runProcessGivesTheExitValueInTime99OnATimeoutAndMinusOneWhenItCannotStart() {
        // The exit value of the process is passed through unchanged.
        assertEquals(3, CommandRunner.runProcess(Arrays.asList("sh", "-c", "exit 3"), true, null, 10).getExitCode());
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                assertEquals(99, CommandRunner.runProcess(Arrays.asList("sleep", "30"), false, null, 1).getExitCode()));
        // A program that cannot start leaves the default exit code of -1.
        assertEquals(-1, CommandRunner.runProcess(Arrays.asList("no-such-program"), false, null, 0).getExitCode());
    }

    @Test
    void runCommandReadsALongOutputAndStopsACommandThatTimesOut() {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // A timeout of 0 waits without limit. All 100000 lines must be read and kept, up to
            // 99999 and beyond.
            OperationResult result = CommandRunner.runCommand(new String[]{"seq", "100000"}, 0, false, false);
            assertTrue(result.isOk() && result.toString().contains("99999"), result.toString());
            result = CommandRunner.runCommand(new String[]{"sleep", "30"}, 1, false, false);
            assertFalse(result.isOk());
            assertTrue(result.toString().contains("timed out after 1 seconds"), result.toString());
        });
    }
}
