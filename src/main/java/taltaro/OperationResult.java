package taltaro;

/**
 * The outcome of an operation: ok until an error is marked, with an optional text
 * (an error message, or the output of a command).
 */
public class OperationResult {

    /**
     * Once an error is marked it stays.
     */
    private boolean ok = true;
    private String errorText;

    public void markError() {
        ok = false;
    }

    public void failWith(String text) {
        // Replaces any earlier text.
        markError();
        setErrorText(text);
    }

    public void setErrorText(String text) {
        errorText = text;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public String toString() {
        String status = ok ? "OK" : "ERROR";
        // This gives, for example, "ERROR archive: Error show databases ...".
        return (errorText == null || errorText.isEmpty()) ? status : status + " " + errorText;
    }
}
