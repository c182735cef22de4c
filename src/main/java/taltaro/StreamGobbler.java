package taltaro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads one stream of a process to its end, line by line. */
public class StreamGobbler extends Thread {

    private final InputStream stream;
    private final StringBuilder output = new StringBuilder();

    public StreamGobbler(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        // The stream is decoded in the platform charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, ends with this platform's line separator.
                output.append(line).append(System.lineSeparator());
            }
        } catch (IOException ex) {
            // A read error ends the output with its message instead of being thrown.
            output.append(ex.getMessage());
        }
    }

    /** Waits until the stream is read to its end and returns what was read. */
    public String getOutput() {
        try {
            // join gives the builder's content to this thread once the reader ends. On an
            // unstarted thread it returns at once.
            join();
        } catch (InterruptedException ex) {
            // The interrupt is kept, and the output read so far is returned.
            Thread.currentThread().interrupt();
        }
        return output.toString();
    }
}
