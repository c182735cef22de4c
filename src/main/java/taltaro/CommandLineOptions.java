/*
 * Turns Main's arguments into three groups: positional arguments, flags and name/value options. It
 * checks the port and hours values while parsing, so a bad value fails before any work starts.
 * applyTo, called after parse, copies the minimize, hours, cleanup and password settings onto an
 * ArchiveOptions. Any unknown option, missing value or bad number is refused with an
 * IllegalArgumentException that names the option.
 */
package taltaro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main's view of its arguments: the positional ones (command, name, folder) and the --options.
 */
public class CommandLineOptions {

    /**
     * Read only when --encrypt is given, and only if the password file gave nothing.
     */
    static final String passwordEnvironmentVariable = "TALTARO_PASSWORD";
    /**
     * Only these names take a value; any other --name, including a flag written with =value such
     * as --extras=yes, is refused as unknown.
     */
    private static final List<String> valueOptions = Arrays.asList("--mysql", "--port", "--password",
            "--password-file", "--install-dir", "--thr-hours", "--stats-hours");
    private static final List<String> flagOptions = Arrays.asList("--extras", "--minimize", "--encrypt", "--cleanup");

    private final List<String> positionalArgs = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();
    private final Set<String> flags = new HashSet<>();
    /**
     * These stay null when the option is absent, so applyTo can tell an unset value from a given
     * 0.
     */
    private Integer port;
    private Integer thresholdHours;
    private Integer statsHours;

    /** Value options are given as --name value or --name=value. */
    public static CommandLineOptions parse(String[] args) {
        CommandLineOptions options = new CommandLineOptions();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // The name is the part before the first '='. It is only used for arguments starting
            // with --.
            int equals = arg.indexOf('=');
            String name = (equals < 0) ? arg : arg.substring(0, equals);
            // Any argument not starting with -- is positional, unless the previous value option
            // consumed it.
            if (!arg.startsWith("--")) {
                options.positionalArgs.add(arg);
            } else if (equals < 0 && flagOptions.contains(name)) {
                options.flags.add(name);
            } else if (!valueOptions.contains(name)) {
                throw new IllegalArgumentException("Unknown option " + arg);
            } else if (equals >= 0) {
                options.values.put(name, arg.substring(equals + 1));
            } else if (i + 1 < args.length) {
                // ++i takes the next argument as the value even when it starts with --. For
                // example, --password --x gives the password "--x".
                options.values.put(name, args[++i]);
            } else {
                throw new IllegalArgumentException("The option " + name + " needs a value");
            }
        }
        // Integer.valueOf accepts any int, so --port 1 passes here and only fails when mysql
        // connects.
        String portValue = options.values.get("--port");
        if (portValue != null) {
            try {
                options.port = Integer.valueOf(portValue);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("The option --port needs a number, got '" + portValue + "'");
            }
        }
        // An absent option stays null; "-2" or "soon" fails in parseHours, and the message is
        // rewrapped to name the option.
        options.thresholdHours = parseHoursOption(options.values.get("--thr-hours"), "--thr-hours");
        options.statsHours = parseHoursOption(options.values.get("--stats-hours"), "--stats-hours");
        return options;
    }

    private static Integer parseHoursOption(String value, String name) {
        try {
            return (value == null) ? null : ArchiveOptions.parseHours(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("The option " + name + ": " + ex.getMessage());
        }
    }

    public String[] getPositionalArgsArray() {
        return positionalArgs.toArray(new String[0]);
    }

    public String getMysqlDir() {
        return values.get("--mysql");
    }

    public Integer getPort() {
        return port;
    }

    public String getInstallDir() {
        return values.get("--install-dir");
    }

    public boolean isExtras() {
        return flags.contains("--extras");
    }

    /** A copy of the arguments for printing, with the value of --password masked. */
    public static String[] maskPasswords(String[] args) {
        // Works on a clone so the caller's array is unchanged. For the two-argument form, ++i
        // masks the value and skips it, so a value that happens to equal --password is not tested
        // again.
        String[] masked = args.clone();
        for (int i = 0; i < masked.length; i++) {
            if (masked[i].startsWith("--password=")) {
                masked[i] = "--password=****";
            } else if (masked[i].equals("--password") && i + 1 < masked.length) {
                masked[++i] = "****";
            }
        }
        return masked;
    }

    /** True when the archive is other than a full plain one: minimized or encrypted. */
    public boolean hasCustomSettings() {
        // A password given without --encrypt also counts, as do either hours option and
        // --password-file.
        return flags.contains("--minimize") || flags.contains("--encrypt")
                || values.containsKey("--thr-hours") || values.containsKey("--stats-hours")
                || values.containsKey("--password") || values.containsKey("--password-file");
    }

    /**
     * Applies the minimize, hours, cleanup and password settings. The password is the first of:
     * the first line of --password-file, TALTARO_PASSWORD (only with --encrypt), --password.
     */
    public void applyTo(ArchiveOptions options, Map<String, String> env) throws IOException {
        // Either hours option turns minimizing on by itself. The other table group then keeps
        // ArchiveOptions' defaults of 6 and 48 hours.
        if (flags.contains("--minimize") || thresholdHours != null || statsHours != null) {
            options.setMinimized(true);
        }
        if (thresholdHours != null) {
            options.setThresholdHours(thresholdHours);
        }
        if (statsHours != null) {
            options.setStatsHours(statsHours);
        }
        // Always set, to false when --cleanup is absent.
        options.setCleanup(flags.contains("--cleanup"));

        String password = null;
        String passwordFile = values.get("--password-file");
        if (passwordFile != null) {
            // A missing file throws an IOException out of applyTo. readLine gives only the first
            // line, without its line break, or null for an empty file.
            try (BufferedReader reader = new BufferedReader(new FileReader(passwordFile))) {
                password = reader.readLine();
            }
        }
        // A null or empty first line falls through to the next source, so the order is file,
        // environment, option.
        if (isEmpty(password) && flags.contains("--encrypt")) {
            password = env.get(passwordEnvironmentVariable);
        }
        if (isEmpty(password)) {
            password = values.get("--password");
        }
        // For example, with no file and no --encrypt, --password x gives x. An empty result with
        // --encrypt is refused, and without it no password is set.
        if (!isEmpty(password)) {
            options.setPassword(password.toCharArray());
        } else if (flags.contains("--encrypt")) {
            throw new IllegalArgumentException("--encrypt needs a password: give --password-file <path>, set "
                    + passwordEnvironmentVariable + " or give --password <text>");
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
