/*
 * Records how an archive was produced as a small key=value file beside the dumps, and turns it
 * back into an immutable value for display. fromSettings captures the running build version, the
 * local time and the options in use. writeManifest stores them under fixed keys, and readManifest
 * parses the same keys, so a key renamed in one method must be renamed in the other. readManifest
 * returns null when the archive has no manifest, and callers can show that case with
 * describeMissingManifest.
 */
package taltaro;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class ArchiveManifest {

    public static final String manifestFileName = "manifest.properties";
    /**
     * Local time to the second with no zone. It is written verbatim as the created value and read
     * back as plain text, never parsed.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String archiveVersion;
    private final String createdAt;
    private final List<String> databases;
    private final boolean minimized;
    private final int thresholdHours;
    private final int statsHours;
    private final boolean encrypted;

    /**
     * A null version or timestamp becomes an empty string, so the getters and describe methods
     * never yield null for them. databases must not be null, since it is copied into a new list
     * that is then wrapped unmodifiable.
     */
    public ArchiveManifest(String archiveVersion, String createdAt, List<String> databases,
                           boolean minimized, int thresholdHours, int statsHours, boolean encrypted) {
        this.archiveVersion = archiveVersion == null ? "" : archiveVersion;
        this.createdAt = createdAt == null ? "" : createdAt;
        this.databases = Collections.unmodifiableList(new ArrayList<>(databases));
        this.minimized = minimized;
        this.thresholdHours = thresholdHours;
        this.statsHours = statsHours;
        this.encrypted = encrypted;
    }

    /**
     * The encrypted flag comes from whether a password was set, not from inspecting the zip, and
     * the hour values are the effective ones chosen by ArchiveOptions.
     */
    public static ArchiveManifest fromSettings(ArchiveOptions settings, List<String> databases) {
        return new ArchiveManifest(BuildInfo.getVersion(), currentTimestamp(), databases,
                settings.isMinimized(), settings.getEffectiveThresholdHours(),
                settings.getEffectiveStatsHours(), settings.hasPassword());
    }

    public static String currentTimestamp() {
        return LocalDateTime.now().format(timestampFormat);
    }

    public String getArchiveVersion() { return archiveVersion; }
    public String getCreatedAt() { return createdAt; }
    public List<String> getDatabases() { return databases; }
    public boolean isMinimized() { return minimized; }
    public int getThresholdHours() { return thresholdHours; }
    public int getStatsHours() { return statsHours; }
    public boolean isEncrypted() { return encrypted; }

    /**
     * Lines are written by hand instead of through Properties.store, which keeps a fixed key
     * order. An existing manifest in the folder is overwritten.
     */
    public void writeManifest(File targetFolder) throws IOException {
        File manifestFile = new File(targetFolder, manifestFileName);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(manifestFile))) {
            writer.write("# Written by TaltaRo. Records how this archive was made.");
            writer.newLine();
            writer.write("taltaro.version=" + archiveVersion);
            writer.newLine();
            writer.write("created=" + createdAt);
            writer.newLine();
            // Names are joined with commas and no spaces, and readManifest splits them again, so a
            // name containing a comma comes back as two names.
            writer.write("databases=" + String.join(",", databases));
            writer.newLine();
            writer.write("minimize=" + minimized);
            writer.newLine();
            writer.write("thr.hours=" + ArchiveOptions.formatHoursNumber(thresholdHours));
            writer.newLine();
            writer.write("stats.hours=" + ArchiveOptions.formatHoursNumber(statsHours));
            writer.newLine();
            writer.write("encrypted=" + encrypted);
            writer.newLine();
        }
    }

    public static ArchiveManifest readManifest(File archiveFolder) throws IOException {
        File manifestFile = new File(archiveFolder, manifestFileName);
        // A missing manifest is not an error; null signals an archive made without one.
        if (!manifestFile.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream input = new FileInputStream(manifestFile)) {
            props.load(input);
        }
        List<String> databases = new ArrayList<>();
        // Splitting, trimming and dropping blanks turns "a, b,,c" into [a, b, c], and turns a
        // missing or empty key into an empty list.
        for (String name : props.getProperty("databases", "").split(",")) {
            if (!name.trim().isEmpty()) {
                databases.add(name.trim());
            }
        }
        return new ArchiveManifest(props.getProperty("taltaro.version", ""),
                props.getProperty("created", ""),
                databases,
                Boolean.parseBoolean(props.getProperty("minimize", "false")),
                parseHours(props.getProperty("thr.hours")),
                parseHours(props.getProperty("stats.hours")),
                Boolean.parseBoolean(props.getProperty("encrypted", "false")));
    }

    /**
     * Returns -1 for a missing, blank or unparseable value, so a damaged hours entry still yields
     * a readable manifest instead of an exception.
     */
    private static int parseHours(String value) {
        if (value == null || value.trim().isEmpty()) {
            return -1;
        }
        try {
            return ArchiveOptions.parseHours(value);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * A manifest that is neither minimized nor encrypted gives "full dumps, not encrypted". The
     * hour values appear only for minimized archives.
     */
    public String describeRetention() {
        String dump = minimized
                ? "minimized: thresholdpings/bws newest " + ArchiveOptions.formatHoursNumber(thresholdHours)
                        + " hrs, thrstatspings/bws newest " + ArchiveOptions.formatHoursNumber(statsHours)
                        + " hrs"
                : "full dumps";
        return dump + (encrypted ? ", encrypted" : ", not encrypted");
    }

    /**
     * Returns labelled lines for printing one after another. The list is fixed-size, as made by
     * Arrays.asList.
     */
    public List<String> describeArchive(String archivePath) {
        return Arrays.asList(
                "Archive:    " + archivePath,
                "Created:    " + createdAt + " by TaltaRo " + archiveVersion,
                "Minimized:  " + (minimized
                ? "yes (thresholdpings/bws newest " + ArchiveOptions.formatHoursNumber(thresholdHours)
                        + " hrs, thrstatspings/bws newest " + ArchiveOptions.formatHoursNumber(statsHours)
                        + " hrs)"
                : "no (full dumps)"),
                "Encrypted:  " + (encrypted ? "yes" : "no"),
                "Databases:  " + String.join(", ", databases));
    }

    public static List<String> describeMissingManifest(String archivePath) {
        return Arrays.asList(
                "Archive:    " + archivePath,
                "No manifest.properties in the archive: made by TaltaRo 1.x, full dumps assumed");
    }
}
