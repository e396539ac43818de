package com.belvoto.transfer.utils.filemanager.libsuperuser;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs commands in a shell process.
 */
public final class Shell {

    private Shell() {
    }

    /**
     * Starts shell, writes each command and then "exit" to its input, and waits for it to end.
     *
     * @return the lines the commands printed on standard output (standard error is dropped), or
     * null when the shell could not be run
     */
    public static List<String> run(String shell, String[] commands) {
        if (SuperuserLog.isEnabled() && SuperuserLog.isMainThread()) {
            SuperuserLog.logGeneral("Application attempted to run a shell command from the main thread");
            throw new ShellException("Application attempted to run a shell command from the main thread");
        }
        SuperuserLog.logCommand(String.format("[%s%%] START", shell.toUpperCase()));
        List<String> result = Collections.synchronizedList(new ArrayList<String>());
        try {
            ProcessBuilder builder = new ProcessBuilder(shell);
            // The C locale keeps ls dates in the forms FileListParser reads.
            builder.environment().put("LC_ALL", "C");
            Process process = builder.start();
            DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
            StreamGobbler stdout = new StreamGobbler(shell + "-", process.getInputStream(), result);
            StreamGobbler stderr = new StreamGobbler(shell + "*", process.getErrorStream(), null);
            stdout.start();
            stderr.start();
            try {
                for (String write : commands) {
                    SuperuserLog.logCommand(String.format("[%s+] %s", shell.toUpperCase(), write));
                    stdin.write((write + "\n").getBytes("UTF-8"));
                    stdin.flush();
                }
                stdin.write("exit\n".getBytes("UTF-8"));
                stdin.flush();
            } catch (java.io.IOException e) {
                // The shell may already have ended (e.g. on a command that made it exit); its
                // output so far is still read.
            }
            process.waitFor();
            try {
                stdin.close();
            } catch (java.io.IOException ignored) {
            }
            stdout.join();
            stderr.join();
            process.destroy();
        } catch (java.io.IOException e) {
            result = null;
        } catch (InterruptedException e) {
            result = null;
        }
        SuperuserLog.logCommand(String.format("[%s%%] END", shell.toUpperCase()));
        return result;
    }
}
