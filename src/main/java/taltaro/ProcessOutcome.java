package taltaro;

/** The exit code and the output of a finished process; the exit code is -1 until it is set. */
public class ProcessOutcome {

    /**
     * -1 stays when the process never started.
     */
    private int exitCode = -1;
    private String standardOutput = "";
    private String errorOutput = "";

    public void setExitValue(int exitValue) {
        exitCode = exitValue;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setStandardOutput(String output) {
        standardOutput = output;
    }

    public void setErrorOutput(String output) {
        errorOutput = output;
    }

    public String getStandardOutput() {
        return standardOutput;
    }

    /** The standard output followed by the error output. */
    public String getOutput() {
        // The two are joined with nothing between.
        return standardOutput + errorOutput;
    }
}
