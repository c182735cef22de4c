/*
 * Command-line entry point that archives or restores MariaDB data through the TaltaRo library, or
 * lists the working directory. main parses the arguments into CommandLineOptions, picks the
 * command from the first positional argument, and hands off to archive or restore. Each of those
 * checks the positional arguments and the folder, resolves the mariadb\bin folder and port, builds
 * an ArchiveOptions, and returns an OperationResult. The port is set as static state on TaltaRo
 * before the library call that uses it. main prints that result and exits with status 1 when it is
 * not OK.
 */
import java.io.File;
import java.io.IOException;

import taltaro.TaltaRo;
import taltaro.ArchiveOptions;
import taltaro.ArchiveResult;
import taltaro.BuildInfo;
import taltaro.CommandLineOptions;
import taltaro.CommandRunner;
import taltaro.OperationResult;

public class Main 
{
    /**
     * Default paths are built by concatenation, so MYSQL_EXE_PATH becomes
     * c:\wbcNetworkHealthMonitor\mariadb\bin\mysql.exe.
     */
    public static final String DEFAULT_INSTALL_DIR = "c:\\wbcNetworkHealthMonitor";
    public static final String DEFAULT_MYSQL_DIR   = DEFAULT_INSTALL_DIR + "\\mariadb\\bin";
    public static final String MYSQL_EXE_PATH      = DEFAULT_MYSQL_DIR + "\\mysql.exe";
    
    public static final String VERSION = BuildInfo.getFullVersion();

    public static void main(String[] args)
    {
        System.out.println("Version " + VERSION);

        final boolean debug = true;
        CommandLineOptions options;
        try
        {
            // A parse failure prints its message and usage, then exits with status 1 before any
            // command runs.
            options = CommandLineOptions.parse(args);
        }
        catch (IllegalArgumentException ex)
        {
            System.out.println(ex.getMessage());
            printUsage();
            System.exit(1);
            return;
        }
        String[] positional = options.getPositionalArgsArray();

        if (debug)
        {
            // print the command line with the password values masked
            String[] argsForOutput = CommandLineOptions.maskPasswords(args);
            for (int i=0; i < argsForOutput.length; i++)
            {
                System.out.println(i + " " + argsForOutput[i]);
            }
        }

        // With no command, usage is printed and main returns normally, so the process ends with
        // status 0.
        if (positional.length == 0)
        {
            System.out.println("First argument must be a command option");
            printUsage();
            return;
        }
        
        // Lower-casing lets "Archive" or "RESTORE" match the same command names.
        String command = positional[0].toLowerCase();

        // dirs never replaces this default result, so that path prints and finishes on an OK
        // default.
        OperationResult result = new OperationResult();

        if (command.equals("dirs"))
        {
            listDirectories();
        }
        else if (command.equals("archive"))
        {
            result = archive(options, debug);
            // A null result means the helper has already printed its own message, so main stops
            // before the "done" line.
            if (null == result) return;
        }
        else if (command.equals("restore"))
        {
            result = restore(options);
            if (null == result) return;
        }
        else
        {
            System.out.println("Unknown command " + positional[0]);
            printUsage();
            System.exit(1);
            return;
        }
        System.out.println("done -> " + result.toString());
        if (!result.isOk())
        {
            System.exit(1);
        }
    }


    private static OperationResult archive(CommandLineOptions options, boolean debug)
    {
        // The order of the two messages matches positional[1] and positional[2]; index 0 is the
        // command itself.
        String[] positional = requirePositionalArgs(options, "the name of the future archive (no .zip)", "the folder that receives the zip");
        if (null == positional) return null;

        String archiveName = positional[1];
        String archiveFolder = positional[2];
        File archiveFolderFile = new File(archiveFolder);
        if (!archiveFolderFile.isDirectory())
        {
            System.out.println("The archive folder does not exist: " + archiveFolderFile.getAbsolutePath());
            System.exit(1);
            return null;
        }

        // The <name> argument is created as a subfolder inside the given folder
        String archiveFilePath = archiveFolder + File.separator + archiveName;
        File archiveFilePathFile = new File(archiveFilePath);
        if (!archiveFilePathFile.exists())
        {
            archiveFilePathFile.mkdirs();
        }

        // --mysql wins; otherwise the fixed default folder is used, because archive does not
        // consult --install-dir.
        String mysqlDir = (options.getMysqlDir() != null) ? options.getMysqlDir() : DEFAULT_MYSQL_DIR;
        if (null != options.getPort())
        {
            // The port lives in TaltaRo's static state, so it must be set before createArchive
            // runs; without --port the library keeps its own value.
            TaltaRo.setPort(options.getPort());
        }
        if (debug)
        {
            System.out.println("mysql dir " + mysqlDir + ", port " + TaltaRo.getPort() + ", extras " + options.isExtras());
        }

        // A timeout of 0 is passed as is. --extras turns on log inclusion, and a name suffix is
        // enabled only when custom settings such as minimize or a password were given.
        ArchiveOptions archiveOptions = new ArchiveOptions(mysqlDir)
                .setTimeout(0)
                .setIncludeLogs(options.isExtras())
                .setNameSuffixEnabled(options.hasCustomSettings());
        try
        {
            // The environment map is passed alongside the options so that applyTo can take a
            // password from TALTARO_PASSWORD, as the usage text describes. Bad values or an
            // unreadable password file end the run here.
            options.applyTo(archiveOptions, System.getenv());
        }
        catch (IllegalArgumentException | IOException ex)
        {
            System.out.println(ex.getMessage());
            System.exit(1);
            return null;
        }

        ArchiveResult aResult = TaltaRo.createArchive(archiveFilePath, archiveOptions);

        // The zip path is printed only when the library reports one; the result itself is returned
        // either way for main to judge.
        if (null != aResult.getZipPath())
        {
            System.out.println("Archive: " + aResult.getZipPath());
        }

        return aResult;
    }


    private static OperationResult restore(CommandLineOptions options)
    {
        String[] positional = requirePositionalArgs(options, "the archive file name, with .zip", "the folder holding the zip");
        if (null == positional) return null;

        String archiveName = positional[1];
        String archiveFolder = positional[2];
        File archiveFolderFile = new File(archiveFolder);
        if (!archiveFolderFile.isDirectory())
        {
            System.out.println("The folder for the archives does not exist = " + archiveFolderFile.getAbsolutePath());
            System.exit(1);
            return null;
        }

        // --mysql takes precedence, then --install-dir plus \mariadb\bin (d:\nhm gives
        // d:\nhm\mariadb\bin), then the fixed default.
        String mysqlDir = (null != options.getMysqlDir()) ? options.getMysqlDir()
                        : (null != options.getInstallDir()) ? options.getInstallDir() + "\\mariadb\\bin"
                        : DEFAULT_MYSQL_DIR;
        if (null != options.getPort())
        {
            TaltaRo.setPort(options.getPort());
        }

        ArchiveOptions archiveOptions = new ArchiveOptions(mysqlDir);
        try
        {
            options.applyTo(archiveOptions, System.getenv());
        }
        catch (IllegalArgumentException | IOException ex)
        {
            System.out.println(ex.getMessage());
            System.exit(1);
            return null;
        }

        OperationResult result;
        // The archive name keeps its .zip, so nhm.zip in d:\bk gives d:\bk\restore_nhm.zip.bat.
        String batFilePath = archiveFolder + File.separator + "restore_" + archiveName + ".bat";
        System.out.println("Final batch file to create new databases is " + batFilePath);
        
        // The restore script is written only after a successful unzip. The returned result is from
        // the last step attempted, so a script failure is reported even though the unzip
        // succeeded.
        result = TaltaRo.unzipWithOptions(archiveFolder, archiveName, archiveOptions);

        if (result.isOk())
        {
            System.out.println(archiveName + " was unzipped OK");
            result = TaltaRo.writeRestoreScriptFromOptions(batFilePath, archiveFolder, archiveName, archiveOptions);
            if (result.isOk())
            {
                System.out.println("The restore batch file was created OK.");
            }
        }
        return result;
    }


    /**
     * Exactly three positional arguments are accepted: command, name and folder. Too few prints
     * usage and returns null without exiting, while extra ones exit with status 1.
     */
    private static String[] requirePositionalArgs(CommandLineOptions options, String archiveNameMessage, String archiveFolderMessage)
    {
        String[] positional = options.getPositionalArgsArray();
        if (positional.length < 2)
        {
            System.out.println("2nd argument must be " + archiveNameMessage);
            printUsage();
            return null;
        }
        if (positional.length < 3)
        {
            System.out.println("3rd argument must be " + archiveFolderMessage);
            printUsage();
            return null;
        }
        if (positional.length > 3)
        {
            // The message names the first extra argument and lists the flags that replace the old
            // positional settings.
            System.out.println("Unexpected argument '" + positional[3] + "'. Since 2.0 only the command, the archive name and the folder are positional; use --mysql <dir>, --port <n>, --extras, --thr-hours=0 --stats-hours=all (was nothresholds) or --install-dir <dir> instead.");
            printUsage();
            System.exit(1);
            return null;
        }
        return positional;
    }

    private static void listDirectories()
    {
        // cmd.exe /c dir *.* lists the process's current working directory. Output is printed only
        // on failure, and that is left to the flags passed to runCommand.
        OperationResult result = CommandRunner.runCommand(new String[] { "cmd.exe", "/c", "dir", "*.*" }, 0, true, true);
        if (!result.isOk())
        {
            System.out.println(result.toString());
        }
    }

    private static void printUsage()
    {
        System.out.println("TaltaRo usage...");
        System.out.println("TaltaRo archive <name> <folder> [options]       the folder must exist; <name> is created inside it");
        System.out.println("TaltaRo restore <name>.zip <folder> [options]   unzips and writes <folder>\\restore_<name>.zip.bat");
        System.out.println("options for both:");
        System.out.println("  --mysql <dir>         the mariadb\\bin folder (default " + DEFAULT_MYSQL_DIR + ")");
        System.out.println("  --port <n>            the MariaDB TCP port (default 3336)");
        System.out.println("  --password <text>     archive: AES-256 encrypt the zip; restore: the password of an encrypted zip");
        System.out.println("  --password-file <p>   same, with the first line of that file");
        System.out.println("archive options (minimize or a password adds a tag like _thr-6hrs_stats-48hrs_c-y to the zip name):");
        System.out.println("  --extras              also archive the tomcat and NHM log files");
        System.out.println("  --minimize            thresholdpings/bws newest 6 hrs, thrstatspings/bws newest 48 hrs");
        System.out.println("  --thr-hours=<h|all>   window for thresholdpings/bws, implies --minimize; 0 = structure only");
        System.out.println("  --stats-hours=<h|all> window for thrstatspings/bws, implies --minimize; 0 = structure only");
        System.out.println("  --encrypt             require a password from --password-file, TALTARO_PASSWORD or --password");
        System.out.println("restore options:");
        System.out.println("  --install-dir <dir>   the NHM install folder (default " + DEFAULT_INSTALL_DIR + "); sets --mysql when that is not given");
        System.out.println("  --cleanup             the generated batch file deletes the unzipped folder when done");
    }
}
