/*
 * Runs Main as a separate java process, the way its users do, against databases that are rebuilt
 * before each test. Each archive test unzips the zip it produced and checks the dump text for the
 * old and new rows. The rows are 'thr-old', 'thr-new', 'stats-old' and 'stats-new', with the old
 * ones five hours back. The tests cover a full plain archive, a minimized and encrypted one with
 * logs, a failing mysql connection, and the TaltaRo.restoreArchiveCleanup API.
 */
package taltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {

    @BeforeEach
    void makeDatabases() throws Exception {
        // Every test starts with one device in supervisor and an old and a new row in each ping
        // table of taltaro_dash.
        Nhm.makeDatabases();
    }

    @Test
    void archiveZipsADumpOfEachDatabaseWithTheManifest(@TempDir File dir) throws Exception {
        // No hours or password, so the expected zip has no suffix and sits beside the folder as
        // nightly.zip.
        Nhm.Run run = Nhm.main(dir, "archive", "nightly", dir.getPath(), "--mysql", Nhm.mysqlDir);
        File zip = new File(dir, "nightly.zip");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Archive: " + zip.getPath()), run.output);

        File unzipped = new File(dir, "unzipped");
        assertTrue(ZipArchives.unzipTo(unzipped.getPath(), zip.getPath()).isOk());
        assertTrue(Nhm.read(new File(unzipped, "nightly/supervisor.dmp")).contains("'router'"));
        String dash = Nhm.read(new File(unzipped, "nightly/taltaro_dash.dmp"));
        // Unminimized, so both the five-hour-old and the new rows are dumped.
        assertTrue(dash.contains("thr-old") && dash.contains("stats-old"), dash);
        assertTrue(Nhm.read(new File(unzipped, "nightly/manifest.properties")).contains("taltaro_dash"));
    }

    @Test
    void minimizedEncryptedArchiveKeepsTheNewestRowsAndTheLogs(@TempDir File dir) throws Exception {
        // an install whose folder is written MariaDB, as Windows allows
        File install = new File(dir, "NHM");
        for (String log : new String[]{"logs/nhm.log", "tomcat/logs/catalina.log"}) {
            Files.createDirectories(new File(install, log).getParentFile().toPath());
            Files.copy(new File("stubs/nhm/" + log).toPath(), new File(install, log).toPath());
        }
        // The link is named MariaDB in mixed case, so the install folder is found by the
        // case-insensitive search and the log copies come from install.
        Files.createSymbolicLink(new File(install, "MariaDB").toPath(), new File(Nhm.mysqlDir).getParentFile().toPath());
        // Thr hours 0 keeps structure only, and stats hours 1 keeps the new row but not the
        // five-hour-old one. The password makes the name end in c-y.
        Nhm.Run run = Nhm.main(dir, "archive", "nightly", dir.getPath(), "--mysql", install + "/MariaDB/bin",
                "--thr-hours=0", "--stats-hours=1", "--password", "secret", "--extras");
        assertEquals(0, run.exitCode, run.output);
        File zip = new File(dir, "nightly_thr-0hrs_stats-1hrs_c-y.zip");
        assertTrue(ZipArchives.isZipEncrypted(zip.getPath()), run.output);

        File unzipped = new File(dir, "unzipped");
        assertTrue(ZipArchives.unzipTo(unzipped.getPath(), zip.getPath(), "secret".toCharArray()).isOk());
        File root = new File(unzipped, "nightly_thr-0hrs_stats-1hrs_c-y");
        String dash = Nhm.read(new File(root, "taltaro_dash.dmp"));
        assertTrue(dash.contains("CREATE TABLE `thresholdpings`"), dash);
        // --no-data dumped thresholdpings with neither row.
        assertFalse(dash.contains("thr-new") || dash.contains("thr-old"), dash);
        assertTrue(dash.contains("stats-new") && !dash.contains("stats-old"), dash);
        assertTrue(new File(root, "logs/nhm/nhm.log").isFile());
        assertTrue(new File(root, "logs/tomcat/catalina.log").isFile());
    }

    @Test
    void aFailingMysqlCommandFailsTheArchive(@TempDir File dir) throws Exception {
        // Nothing answers on port 1, so show databases fails, Main exits with 1 and no zip is
        // written.
        Nhm.Run run = Nhm.main(dir, "archive", "nightly", dir.getPath(), "--mysql", Nhm.mysqlDir, "--port", "1");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("done -> ERROR archive: Error show databases"), run.output);
        assertFalse(new File(dir, "nightly.zip").exists());
    }

    @Test
    void restoreArchiveCleanupArchivesThroughTheApi(@TempDir File dir) throws Exception {
        File folder = new File(dir, "api");
        assertTrue(folder.mkdir());
        // The API's archive holds both stats rows but not the new threshold row.
        OperationResult result = TaltaRo.restoreArchiveCleanup(folder.getPath(), Nhm.mysqlDir, 0, false);
        assertTrue(result.isOk(), result.toString());

        File unzipped = new File(dir, "unzipped");
        assertTrue(ZipArchives.unzipTo(unzipped.getPath(), new File(dir, "api.zip").getPath()).isOk());
        String dash = Nhm.read(new File(unzipped, "api/taltaro_dash.dmp"));
        assertFalse(dash.contains("thr-new"), dash);
        assertTrue(dash.contains("stats-new") && dash.contains("stats-old"), dash);
    }
}
