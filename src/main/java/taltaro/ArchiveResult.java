package taltaro;

/** The outcome of creating an archive, with the path of the zip once it is written. */
public class ArchiveResult extends OperationResult {

    /**
     * Stays null when the archive fails.
     */
    private String zipPath;

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }
}
