/*
 * Tests parsing and applyTo directly, without a subprocess, passing the environment as a map so
 * each case controls TALTARO_PASSWORD. The cases cover the order of the password sources and the
 * refusals of --encrypt without a password and of a missing password file. They also cover how
 * hours imply minimize and survive a manifest round trip, and that every refused input names its
 * option.
 */
package taltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineOptionsTest {

    /**
     * An empty environment, so TALTARO_PASSWORD never supplies a password.
     */
    private static final Map<String, String> noEnvironment = Collections.emptyMap();

    /** As Main does: parse the arguments, then apply them to the archive's options. */
    private static ArchiveOptions apply(Map<String, String> env, String... args) throws IOException {
        // The mysql folder is only needed by the constructor; applyTo does not read it.
        ArchiveOptions options = new ArchiveOptions("c:\\wbcNetworkHealthMonitor\\mariadb\\bin");
        CommandLineOptions.parse(args).applyTo(options, env);
        return options;
    }

    @Test
    void passwordComesFromTheFileThenTheEnvironmentWithEncryptThenTheOption(@TempDir File dir) throws IOException {
        File file = new File(dir, "password.txt");
        // Two lines, to show only the first is used.
        Files.write(file.toPath(), "from-file\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        Map<String, String> env = Collections.singletonMap("TALTARO_PASSWORD", "from-env");

        // The file wins over both the environment and --password.
        assertEquals("from-file", new String(apply(env, "archive", "--password-file", file.getPath(),
                "--encrypt", "--password", "from-option").getPassword()));
        // The environment beats --password only because --encrypt is given.
        assertEquals("from-env", new String(apply(env, "--encrypt", "--password=from-option").getPassword()));
        // Without --encrypt the environment is ignored.
        assertEquals("from-option", new String(apply(env, "--password", "from-option").getPassword()));
        assertFalse(apply(env).hasPassword());
    }

    @Test
    void encryptWithoutAPasswordAndAnUnreadablePasswordFileAreRefused() {
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> apply(noEnvironment, "archive", "--encrypt"));
        assertTrue(ex.getMessage().contains("TALTARO_PASSWORD"), ex.getMessage());
        // The FileNotFoundException from FileReader is an IOException and is not rewrapped.
        assertThrows(IOException.class, () -> apply(noEnvironment, "--password-file", "/no/such/password.txt"));
    }

    @Test
    void hoursImplyMinimizeAndRoundTripThroughTheManifest(@TempDir File dir) throws IOException {
        // "ALL" is case-insensitive and gives -1, while 0 means structure only. Either hours
        // option turns minimizing on without --minimize.
        ArchiveOptions options = apply(noEnvironment, "--thr-hours=0", "--stats-hours", "ALL");
        assertTrue(options.isMinimized());
        assertEquals(0, options.getEffectiveThresholdHours());
        assertEquals(-1, options.getEffectiveStatsHours());
        // The hours written to the manifest must read back as the same 0 and -1.
        ArchiveManifest.fromSettings(options, Arrays.asList("supervisor")).writeManifest(dir);
        ArchiveManifest manifest = ArchiveManifest.readManifest(dir);
        assertEquals(0, manifest.getThresholdHours());
        assertEquals(-1, manifest.getStatsHours());

        ArchiveOptions minimized = apply(noEnvironment, "--minimize");
        // --minimize alone keeps the defaults of 6 and 48 hours, and without it the effective
        // hours are -1.
        assertEquals(6, minimized.getEffectiveThresholdHours());
        assertEquals(48, minimized.getEffectiveStatsHours());
        assertEquals(-1, apply(noEnvironment).getEffectiveThresholdHours());
    }

    @Test
    void refusedInputsNameTheOption() {
        String[][] refused = {{"--bogus"}, {"--extras=yes"}, {"--mysql"}, {"--port", "abc"},
                {"--thr-hours=-2"}, {"--stats-hours=soon"}};
        for (String[] args : refused) {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                    () -> CommandLineOptions.parse(args));
            // The part before '=' is the option name the message must contain, e.g. --thr-hours
            // for "--thr-hours=-2".
            assertTrue(ex.getMessage().contains(args[0].split("=")[0]), ex.getMessage());
        }
    }
}
