package taltaro;

/**
 * The settings of one archive or restore. The setters return this, so that they chain.
 */
public class ArchiveOptions {

    private final String mysqlDir;
    private int timeout = 0;
    private boolean includeLogs = false;
    private boolean nameSuffixEnabled = false;
    private boolean minimized = false;
    /**
     * These defaults apply only when minimized.
     */
    private int thresholdHours = 6;
    private int statsHours = 48;
    /**
     * The array is kept as given, not copied, so a later change by the caller shows here.
     */
    private char[] password;
    private boolean cleanup = false;

    /** @param mysqlDir the mariadb\bin folder */
    public ArchiveOptions(String mysqlDir) {
        this.mysqlDir = mysqlDir;
    }

    public String getMysqlDir() {
        return mysqlDir;
    }

    /** @param seconds the time allowed for each command, 0 waits without limit */
    public ArchiveOptions setTimeout(int seconds) {
        timeout = seconds;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    /** Also archive the tomcat and NHM log files (--extras). */
    public ArchiveOptions setIncludeLogs(boolean includeLogs) {
        this.includeLogs = includeLogs;
        return this;
    }

    public boolean isExtras() {
        return includeLogs;
    }

    public ArchiveOptions setNameSuffixEnabled(boolean nameSuffixEnabled) {
        this.nameSuffixEnabled = nameSuffixEnabled;
        return this;
    }

    public boolean isNameSuffixEnabled() {
        return nameSuffixEnabled;
    }

    public ArchiveOptions setMinimized(boolean minimized) {
        this.minimized = minimized;
        return this;
    }

    public boolean isMinimized() {
        return minimized;
    }

    /** @param hours the newest hours of thresholdpings/bws kept when minimized; -1 all, 0 structure only */
    public ArchiveOptions setThresholdHours(int hours) {
        thresholdHours = hours;
        return this;
    }

    /** @param hours the newest hours of thrstatspings/bws kept when minimized; -1 all, 0 structure only */
    public ArchiveOptions setStatsHours(int hours) {
        statsHours = hours;
        return this;
    }

    /** The threshold hours when minimized, else -1 (all rows). */
    public int getEffectiveThresholdHours() {
        // Hours that are set while not minimized are ignored.
        return minimized ? thresholdHours : -1;
    }

    /** The stats hours when minimized, else -1 (all rows). */
    public int getEffectiveStatsHours() {
        return minimized ? statsHours : -1;
    }

    public ArchiveOptions setPassword(char[] password) {
        this.password = password;
        return this;
    }

    public char[] getPassword() {
        return password;
    }

    public boolean hasPassword() {
        // An empty array counts as no password.
        return password != null && password.length > 0;
    }

    public ArchiveOptions setCleanup(boolean cleanup) {
        this.cleanup = cleanup;
        return this;
    }

    public boolean isCleanup() {
        return cleanup;
    }

    /** "all" (any case) is -1, a whole number of 0 or more is itself. */
    public static int parseHours(String value) {
        // "ALL" and "All" are accepted too. A null value fails in parseInt and is refused below.
        if ("all".equalsIgnoreCase(value)) {
            return -1;
        }
        try {
            int hours = Integer.parseInt(value);
            // Negative numbers are refused, -1 included, so only "all" yields -1.
            if (hours >= 0) {
                return hours;
            }
        } catch (NumberFormatException ex) {
            // refused below
        }
        throw new IllegalArgumentException("Hours must be a whole number of 0 or more, or all, got '" + value + "'");
    }

    /** "all" for a negative number, else the number. */
    public static String formatHoursNumber(int hours) {
        return hours < 0 ? "all" : String.valueOf(hours);
    }
}
