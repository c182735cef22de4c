/*
 * Starts external programs and collects what they print, either as a pass/fail OperationResult or
 * as a ProcessOutcome with the exit value and both output streams. Both methods hand stdout and
 * stderr to StreamGobbler threads while waiting. They can kill the process after a number of
 * seconds, then take the collected text. Failures are reported in the returned object or printed
 * to the console.
 */
package taltaro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Runs external commands.
 *  
 */
public class CommandRunner {



  /** Run an executable command, with an optional timeout in seconds (0 waits without limit). */
        public static OperationResult runCommand(String[] commandArray, int secondsTimeoutToKill, boolean echoCommandLine, boolean debug) {

            BufferedReader stdInput = null;
            BufferedReader stdError = null;
            StringBuffer es = new StringBuffer();
            OperationResult result = new OperationResult();
            if (echoCommandLine) {
                System.out.print("COMMANDLINE > ");
                for (int i = 0; i < commandArray.length; i++) {
                    System.out.print(commandArray[i] + " ");
                }
                System.out.println("");
            }

            // Each output line is echoed only in debug mode; the command line echo is controlled
            // separately.
            boolean echoStdio = debug;
            try {

                Process proc = Runtime.getRuntime().exec(commandArray);

                // read both streams while the command runs, so that a full pipe can't block it
                StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream());
                StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream());
                outputGobbler.start();
                errorGobbler.start();

                // A timeout of 0 waits without limit. Otherwise a timed-out process is killed and
                // waited for, and the timeout note is kept in es for the error text.
                if (secondsTimeoutToKill == 0 ){
                    proc.waitFor();
                }
                else if (! proc.waitFor(secondsTimeoutToKill, TimeUnit.SECONDS)) {
                    es.append("The command timed out after " + secondsTimeoutToKill + " seconds.");
                    proc.destroyForcibly().waitFor();
                }
                // The gobbled text is split into lines again and rejoined with the platform line
                // separator.
                stdInput = new BufferedReader(new StringReader(outputGobbler.getOutput()));
                stdError = new BufferedReader(new StringReader(errorGobbler.getOutput()));

                StringBuilder output = new StringBuilder();
                String s = null;
                // read the output from the command
                while ((s = stdInput.readLine()) != null) {
                    if (echoStdio) {
                        System.out.println("executeCommandline: stdInput > " + s);
                    }
                    output.append(s);
                    output.append(System.lineSeparator());
                }
                // On success the error text holds the command's standard output; a nonzero exit
                // below replaces it.
                result.setErrorText(output.toString());

                // read any errors from the attempted command
                while ((s = stdError.readLine()) != null) {
                    // Stderr lines get the prefix and no separator between them.
                    es.append("ERROR > " + s);
                }

                // Only a nonzero exit marks an error, so a killed process counts as failed only if
                // its exit value is nonzero. The text then reads like "Exit value 2  ERROR > ..."
                // followed by the stdout.
                if (proc.exitValue() != 0) {
                    result.markError();
                    result.setErrorText("Exit value " + proc.exitValue() + "  " + es.toString() + System.lineSeparator() + output);
                }

            } catch (Exception ex) {
                // Covers start failures and interruption alike, and keeps any timeout note already
                // collected.
                result.markError();
                result.setErrorText("Exception executing command line: " + ex.toString() + "  " + es.toString() + System.lineSeparator());
            }
            return result;

        }



  /** Execute, getting both stdout and stderr output. */

  public static ProcessOutcome runProcess(List<String> commandList, boolean debugThis, File workingDir, int secondsTimeoutToKill) {
    ProcessOutcome rc = new ProcessOutcome();

    ProcessBuilder pb = new ProcessBuilder(commandList);

    // Without a working folder, the process runs in the current process's directory.
    if (workingDir != null) {
        pb.directory(workingDir);
    }
    try {
      Process process = pb.start();
      if (debugThis) {
        ArrayList<String> pbCmds = new ArrayList<String>(pb.command());
        System.out.println("pbCmds " + pbCmds.toString());
      }
      /**
       * Thread 'error' grabs the error output of the external executable
       * Thread 'output' grabs the standard output of the external executable
       */
      StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream());
      StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream());
      errorGobbler.start();
      outputGobbler.start();

      int exitValue = -1;

      try {
        // When the timeout expires, the exit value is reported as 99 and the process is killed
        // without waiting for it to end.
        if ( secondsTimeoutToKill == 0 ){
            exitValue = process.waitFor();
            rc.setExitValue(exitValue);
        }
          else if (process.waitFor(secondsTimeoutToKill, TimeUnit.SECONDS)) {
              exitValue = process.exitValue();
            rc.setExitValue(exitValue);
          }
          else {
              exitValue = 99;
            rc.setExitValue(exitValue);
            process.destroyForcibly();
          }

      } catch (InterruptedException ex) {
        // After an interrupted wait the exit value stays unset in rc, but both outputs are still
        // collected.
        ex.printStackTrace();
      }

      rc.setErrorOutput(errorGobbler.getOutput());
      rc.setStandardOutput(outputGobbler.getOutput());

    } catch (IOException ex) {
        // A start failure is only printed; the returned outcome then has no exit value or output
        // set by this call.
        ex.printStackTrace();
    }


    return rc;
  }

 
}
