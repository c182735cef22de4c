/*
 * Packs a dump folder into a zip, optionally AES encrypted, and unpacks archives into folders,
 * using the zip4j library. zipFolder always builds a fresh archive with entries under one root
 * name. The unzip methods check that the file exists, is a zip and has a password if it needs one,
 * then extract everything. Unzip problems come back as failed OperationResult values using the
 * shared message constants, while zipping and the encryption check throw IOException.
 */
package taltaro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipArchives {

    /**
     * Each message is followed by the archive name in the failure text.
     */
    static final String encryptedArchiveMessage = "The archive is encrypted, a password is required: ";
    static final String wrongPasswordMessage = "Wrong password for ";

    /** Zips a whole folder into a zip file, with one path of entries under a root folder name. */
    static void zipFolder(File sourceFolder, String rootFolderInZip, File targetZipFile) throws IOException {
        zipFolder(sourceFolder, rootFolderInZip, targetZipFile, null);
    }

    /** Zips a whole folder into a zip file, with one path of entries under a root folder name. A
      *  null password creates a plain zip, a password creates an AES encrypted zip. Any existing
      *  archive file is replaced. */
    static void zipFolder(File sourceFolder, String rootFolderInZip, File targetZipFile, char[] password) throws IOException {
        if (!sourceFolder.isDirectory()) {
            throw new IOException("Not a folder: " + sourceFolder);
        }
        // Deleting first keeps zip4j from adding entries to an older archive of the same name.
        Files.deleteIfExists(targetZipFile.toPath());
        Path sourcePath = sourceFolder.toPath();
        List<Path> files;
        // The walk covers nested folders and is sorted, so entries appear in a stable order.
        // Folders themselves get no entries.
        try (Stream<Path> walk = Files.walk(sourcePath)) {
            files = walk.filter(path -> Files.isRegularFile(path))
                        .sorted()
                        .collect(Collectors.toList());
        }
        try (ZipFile zipFile = (password == null) ? new ZipFile(targetZipFile) : new ZipFile(targetZipFile, password)) {
            for (Path file : files) {
                if (Files.isHidden(file)) {
                    continue;
                }
                ZipParameters parameters = new ZipParameters();
                // With root "dump", the file db/users.bson under the source folder becomes
                // "dump/db/users.bson"; backslashes are turned into the zip separator.
                parameters.setFileNameInZip(
                        rootFolderInZip + "/" + sourcePath.relativize(file).toString().replace('\\', '/'));
                // Every entry gets AES-256 when a password is given; without one, the entries are
                // stored plain.
                if (password != null) {
                    parameters.setEncryptFiles(true);
                    parameters.setEncryptionMethod(EncryptionMethod.AES);
                    parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                }
                zipFile.addFile(file.toFile(), parameters);
            }
        } catch (ZipException ex) {
            // zip4j errors are wrapped so callers only handle IOException.
            throw new IOException("Could not write " + targetZipFile + ": " + ex.getMessage(), ex);
        }
    }

    /** True when an existing zip archive holds encrypted entries. */
    static boolean isZipEncrypted(String zipFileName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            return zipFile.isEncrypted();
        } catch (ZipException ex) {
            throw new IOException("Could not read " + zipFileName + ": " + ex.getMessage(), ex);
        }
    }

    /** Unzips an archive file into a folder named like the archive without its .zip suffix, beside the archive. */
    static OperationResult unzip(String zipFileName) {
        return unzipBesideArchive(zipFileName, null);
    }

    /**
     * Unzips beside the archive, using the password when the archive is encrypted.
     */
    static OperationResult unzipBesideArchive(String zipFileName, char[] password) {
        // Cuts at the first ".zip", so "backups/run1.zip" extracts into "backups/run1". A name
        // without ".zip", or one that starts with it, fails.
        int indexSuffix = zipFileName.indexOf(".zip");
        if (indexSuffix < 1) {
            OperationResult result = new OperationResult();
            result.failWith("unzipFile: the archive name must end with .zip, got " + zipFileName);
            return result;
        }
        return unzipTo(zipFileName.substring(0, indexSuffix), zipFileName, password);
    }

    /** Unzips one unencrypted archive into a destination directory. */
    static OperationResult unzipTo(String destinationDirectory, String zipFileName) {
        return unzipTo(destinationDirectory, zipFileName, null);
    }

    static OperationResult unzipTo(String destinationDirectory, String zipFileName, char[] password) {
        OperationResult opResult = new OperationResult();
        File archiveFile = new File(zipFileName);
        if (!archiveFile.isFile()) {
            opResult.failWith("unzipFile: archive not found " + zipFileName);
            return opResult;
        }
        try (ZipFile zipFile = new ZipFile(archiveFile)) {
            // Checked before the encryption query, so a non-zip file gets its own message.
            if (!zipFile.isValidZipFile()) {
                opResult.failWith("unzipFile: not a zip file " + zipFileName);
                return opResult;
            }
            if (zipFile.isEncrypted()) {
                // An empty password is treated like none, so no extraction is tried.
                if (password == null || password.length == 0) {
                    opResult.failWith(encryptedArchiveMessage + zipFileName);
                    return opResult;
                }
                zipFile.setPassword(password);
            }
            zipFile.extractAll(destinationDirectory);
        } catch (ZipException ex) {
            // A wrong password is reported with its own message; any other zip or I/O error keeps
            // the library message.
            if (ex.getType() == ZipException.Type.WRONG_PASSWORD) {
                opResult.failWith(wrongPasswordMessage + zipFileName);
            } else {
                opResult.failWith("unzipFile Exception " + ex.getMessage());
            }
        } catch (IOException ex) {
            opResult.failWith("unzipFile Exception " + ex.getMessage());
        }
        return opResult;
    }

}
