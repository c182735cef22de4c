package taltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandRunnerTest {

    @Test
    void runProcessGivesTheExitValueInTime99OnATimeoutAndMinusOneWhenItCannotStart() {
        assertEquals(3, CommandRunner.runProcess(Arrays.asList("sh", "-c", "exit 3"), false, null, 10).getExitCode());
        assertEquals(99, CommandRunner.runProcess(Arrays.asList("sleep", "2"), false, null, 1).getExitCode());
        assertEquals(-1, CommandRunner.runProcess(Arrays.asList("no-such-program"), false, null, 0).getExitCode());
    }
}
