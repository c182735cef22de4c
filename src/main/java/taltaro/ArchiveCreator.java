/*
 * Builds an archive by running mysql.exe and mysqldump.exe through cmd.exe in the archive folder.
 * It lists the non-system databases and writes one .dmp file per database into the folder. When
 * minimized, it first dumps a database without its limited tables, then appends each limited table
 * with only its newest rows, or with its structure only. It then optionally copies the log
 * folders, writes the manifest and zips the folder beside itself. Any failing mysql step stops the
 * archive at once and reports through ArchiveResult.failWith rather than an exception, so no zip
 * is written.
 */
package taltaro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ArchiveCreator {
    /*
     * Creates an archive: dumps the databases into a folder, adds the manifest and
     * the log files, then zips the folder beside it.
     */

    /** The column that the minimized tables keep their newest rows by. */
    public static final String timestampColumn = "timestamp";
    /**
     * Matched after toLowerCase, so a database listed as "MySQL" is skipped too.
     */
    private static final List<String> systemDatabases = Arrays.asList(
            "information_schema", "performance_schema", "mysql", "sys");

    /**
     * @param folder    the folder that receives the dumps, named like the archive
     * @param options   the options for this archive
     * @return          the result, with the path of the zip once it is written
     */
    public static ArchiveResult archive(String folder, ArchiveOptions options) {
        ArchiveResult result = new ArchiveResult();
        File archiveFolder = new File(folder);

        // -N drops the column-name header, so each line of standard output is one database name;
        // getOutput on failure carries both output streams into the error text.
        ProcessOutcome pout = runMysql(options, "mysql.exe", archiveFolder, "-N", "-e", "\"show databases\"");
        if (pout.getExitCode() != 0) {
            result.failWith("archive: Error show databases " + pout.getOutput());
            return result;
        }
        List<String> databases = new ArrayList<>();
        // \R matches any line break, including the \r\n that Windows programs print, and trim
        // removes leftover spaces before the system-name check.
        for (String line : pout.getStandardOutput().split("\\R")) {
            String database = line.trim();
            if (!database.isEmpty() && !systemDatabases.contains(database.toLowerCase())) {
                databases.add(database);
            }
        }

        // the tables kept to their newest hours, with those hours; -1 (all) dumps them whole
        Map<String, Integer> limitedTables = new LinkedHashMap<>();
        for (String table : new String[]{"thresholdpings", "thresholdbws"}) {
            limitedTables.put(table, options.getEffectiveThresholdHours());
        }
        for (String table : new String[]{"thrstatspings", "thrstatsbws"}) {
            limitedTables.put(table, options.getEffectiveStatsHours());
        }
        // Removing through the values view deletes the whole entry, so a table asked for with all
        // rows falls back into the normal dump. When not minimized both effective hours are -1,
        // the map ends up empty and no show tables call is made. With --thr-hours=0
        // --stats-hours=all only thresholdpings and thresholdbws remain, each with 0.
        limitedTables.values().removeIf(hours -> hours < 0);

        for (String database : databases) {
            List<String> tables = new ArrayList<>();
            if (!limitedTables.isEmpty()) {
                // Only limited tables that exist in this database are collected, so --ignore-table
                // and the extra dumps are never issued for tables the database lacks.
                pout = runMysql(options, "mysql.exe", archiveFolder, "-N", database, "-e", "\"show tables\"");
                if (pout.getExitCode() != 0) {
                    result.failWith("archive: Error show tables " + database + "  " + pout.getOutput());
                    return result;
                }
                for (String line : pout.getStandardOutput().split("\\R")) {
                    if (limitedTables.containsKey(line.trim())) {
                        tables.add(line.trim());
                    }
                }
            }
            List<String> dumpArgs = new ArrayList<>();
            for (String table : tables) {
                dumpArgs.add("--ignore-table=" + database + "." + table);
            }
            // The > is a cmd.exe redirection, so the dump lands in the working folder as
            // <database>.dmp.
            dumpArgs.addAll(Arrays.asList(database, ">", "\"" + database + ".dmp\""));
            pout = runMysql(options, "mysqldump.exe", archiveFolder, dumpArgs.toArray(new String[0]));
            // Each limited table is appended to the same file with >>. The loop stops at the first
            // non-zero exit so that pout still holds the failing outcome for the check below. With
            // no limited tables, pout is the outcome of the main dump.
            for (String table : tables) {
                if (pout.getExitCode() != 0) {
                    break;
                }
                int hours = limitedTables.get(table);
                // Hours 0 writes only the CREATE TABLE. Otherwise, for example with 6, the server
                // keeps rows whose timestamp is within NOW() - INTERVAL 6 HOUR. The quotes keep
                // the where clause one argument for cmd.exe.
                String rows = (hours == 0) ? "--no-data"
                        : "\"--where=" + timestampColumn + " >= NOW() - INTERVAL " + hours + " HOUR\"";
                pout = runMysql(options, "mysqldump.exe", archiveFolder,
                        rows, database, table, ">>", "\"" + database + ".dmp\"");
            }
            if (pout.getExitCode() != 0) {
                result.failWith("archive: Error dump " + database + "  " + pout.getOutput());
                return result;
            }
        }

        try {
            if (options.isExtras()) {
                // The install folder is the mysql folder cut just before the first "mariadb", in
                // any case, dropping the separator before it:
                // c:\wbcNetworkHealthMonitor\mariadb\bin gives c:\wbcNetworkHealthMonitor.
                String installDir = options.getMysqlDir().substring(0, options.getMysqlDir().toLowerCase().indexOf("mariadb") - 1);
                copyLogs(new File(installDir + File.separator + "tomcat" + File.separator + "logs"),
                        new File(archiveFolder, "logs" + File.separator + "tomcat"));
                copyLogs(new File(installDir + File.separator + "logs"),
                        new File(archiveFolder, "logs" + File.separator + "nhm"));
            }
            // Written into the folder before zipping so that the manifest travels inside the zip.
            ArchiveManifest manifest = ArchiveManifest.fromSettings(options, databases);
            manifest.writeManifest(archiveFolder);

            String zipName = archiveFolder.getName();
            if (options.isNameSuffixEnabled()) {
                // For example, minimized with thr 0, stats 1 and a password, nightly becomes
                // nightly_thr-0hrs_stats-1hrs_c-y. An unminimized archive gives
                // _thr-all_stats-all.
                zipName += "_thr-" + hoursInName(options.getEffectiveThresholdHours())
                        + "_stats-" + hoursInName(options.getEffectiveStatsHours())
                        + "_c-" + (options.hasPassword() ? "y" : "n");
            }
            // The absolute file is used so that a relative folder name still has a parent; the zip
            // sits beside the folder, not inside it.
            File zipFile = new File(archiveFolder.getAbsoluteFile().getParentFile(), zipName + ".zip");
            // zipName is also passed to zipFolder, so the folder's entries in the zip carry the
            // suffixed name; a null password when none is set.
            ZipArchives.zipFolder(archiveFolder, zipName, zipFile, options.hasPassword() ? options.getPassword() : null);
            // Set only after zipFolder returns, so on an IOException the result is failed and the
            // zip path stays null.
            result.setZipPath(zipFile.getPath());
            System.out.println(manifest.describeRetention());
        } catch (IOException ex) {
            result.failWith("archive: Exception " + ex.getMessage());
        }
        return result;
    }

    private static String hoursInName(int hours) {
        // A negative value shows as "all", any other as e.g. "6hrs".
        return hours < 0 ? "all" : hours + "hrs";
    }

    /** Copies a log folder into the archive's folder; a folder that isn't there is left out. */
    private static void copyLogs(File logFolder, File target) throws IOException {
        // A missing log folder is only reported, never a failure of the archive.
        if (!logFolder.isDirectory()) {
            System.out.println("No log folder " + logFolder + ", left out of the archive");
            return;
        }
        Path source = logFolder.toPath();
        // Files.walk gives the source first, which relativizes to an empty path and so creates the
        // target itself. Each directory comes before its contents, so its copy exists before its
        // files are copied into it. The try closes the stream, releasing the open directory
        // handles.
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path copy = target.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs mysql.exe or mysqldump.exe of the mysqlDir through cmd.exe, in the given folder. */
    private static ProcessOutcome runMysql(ArchiveOptions options, String executable, File workDir, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("cmd.exe", "/c", options.getMysqlDir() + "\\" + executable,
                "--host=127.0.0.1", "--port=" + TaltaRo.getPort(), "-uroot"));
        command.addAll(Arrays.asList(args));
        return CommandRunner.runProcess(command, false, workDir, options.getTimeout());
    }
}
