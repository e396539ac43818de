package com.belvoto.transfer.utils.filemanager.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Thread utility class continuously reading from an InputStream
 *
 */
public final class StreamGobbler extends Thread {
    /**
     * Listens to the output of threads and gets notified upon each new line
     */
    public interface LineListener {

    }

    private String name = null;
    private BufferedReader reader = null;
    private List<String> output = null;
    private LineListener listener = null;

    /**
     * Creates a new StreamGobbler reading from `stream` and printing all messages with `logName` into the
     * log buffer. If `outputList` is non-null, all output is added to it.
     *
     * @param logName    The name printed in logs
     * @param stream     The stream to read from
     * @param outputList List that all new lines of output are added to
     */
    @SuppressWarnings("WeakerAccess")
    public StreamGobbler(String logName, InputStream stream, List<String> outputList) {
        name = logName;
        // No charset is given, so the platform default charset decodes the stream.
        reader = new BufferedReader(new InputStreamReader(stream));
        output = outputList;
    }

    @Override
    public final void run() {
        try {
            // The loop runs until end of stream, when readLine returns null because the process
            // has closed its end.
            String line;
            //noinspection NullableProblems
            while ((line = reader.readLine()) != null) {
                SuperuserLog.logOutput(String.format("[%s] %s", name, line));
                // The list is appended from this thread, so the caller should read it only after
                // join().
                if (output != null)
                    output.add(line);
                if (listener != null) {

                }
            }
        } catch (IOException ignore) {
        }
        // The reader is closed even after an IOException, which ends the loop without a report.
        try {
            reader.close();
        } catch (IOException ignore) {
        }
    }
}
