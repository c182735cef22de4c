package taltaro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helpers: the test's databases in the MariaDB of .ci/start-mariadb, and Main run as
 * its users run it, in a java subprocess with stubs/ on PATH (set by surefire).
 */
final class Nhm {

    static final String mysqlDir = new File("stubs/nhm/mariadb/bin").getAbsolutePath();

    static final class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    static Run run(File dir, List<String> command) throws Exception {
        // stderr is merged into stdout, so one stream holds all the output.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Reading to the end before waitFor keeps the child from blocking on a full pipe.
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        return new Run(process.waitFor(), output.toString("UTF-8"));
    }

    static Run main(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "Main"));
        command.addAll(Arrays.asList(args));
        return run(dir, command);
    }

    /** Runs SQL through this machine's MariaDB client and returns its output without headers. */
    static String sql(String statements) throws Exception {
        // The test MariaDB listens on 3336. The -N flag leaves out the column headers.
        Run run = run(null, Arrays.asList("mysql", "--host=127.0.0.1", "--port=3336", "-uroot", "-N", "-e", statements));
        if (run.exitCode != 0) {
            throw new IllegalStateException(run.output);
        }
        return run.output;
    }

    /** supervisor with one device, and taltaro_dash with an old and a new row in each ping table. */
    static void makeDatabases() throws Exception {
        // "if exists" lets a rerun start clean. The old rows lie 5 hours back, so a 1-hour window
        // drops them and keeps the now() rows. The bws tables are never created.
        sql("drop database if exists supervisor; drop database if exists taltaro_dash;"
                + " create database supervisor;"
                + " create table supervisor.devices (id int primary key, name varchar(20));"
                + " insert into supervisor.devices values (1, 'router');"
                + " create database taltaro_dash;"
                + " create table taltaro_dash.thresholdpings (id int primary key, timestamp datetime, note varchar(20));"
                + " create table taltaro_dash.thrstatspings like taltaro_dash.thresholdpings;"
                + " insert into taltaro_dash.thresholdpings values (1, now() - interval 5 hour, 'thr-old'), (2, now(), 'thr-new');"
                + " insert into taltaro_dash.thrstatspings values (1, now() - interval 5 hour, 'stats-old'), (2, now(), 'stats-new');");
    }

    static void dropDatabases() throws Exception {
        sql("drop database supervisor; drop database taltaro_dash;");
    }

    /** The rows of the test's databases, to compare after a restore. */
    static String rows() throws Exception {
        return sql("select name from supervisor.devices; select note from taltaro_dash.thresholdpings;"
                + " select note from taltaro_dash.thrstatspings;");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
