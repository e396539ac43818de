/*
 * Copies diagnostics into a "crash" subdirectory of the given directory: the last 500 logcat
 * lines, the system build.prop and ANR traces that mention the package. Every method swallows its
 * failures, so a dump error never propagates into the crash path that calls it. The crash
 * directory must already exist; the report thread creates it before any of these run.
 */
package app.crash;

import app.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public final class CrashDumps {
    /**
     * logcat options: -d dumps and exits, -v time adds timestamps, -t 500 keeps the last 500
     * lines, -f writes to logcat.txt, which resolves against the working directory set to the
     * crash folder below.
     */
    public static void saveLogcat(File cacheDir) {
        ArrayList<String> args = new ArrayList<>();
        args.add("logcat");
        args.add("-d");
        args.add("-v");
        args.add("time");
        args.add("-t");
        args.add("500");
        args.add("-f");
        args.add("logcat.txt");
        try {
            Process process = Runtime.getRuntime().exec(args.toArray(new String[args.size()]), null, new File(cacheDir, "crash"));
            FileUtils.saveProcessOutput(process);
        } catch (Throwable ignored) {
            // not crash
        }
    }

    public static void saveBuildProp(File cacheDir) {
        File file = new File("/system/build.prop");
        try {
            FileUtils.copyFile(file, new File(cacheDir.getAbsolutePath() + "/crash", "build.prop"));
        } catch (Exception ignored) {

        }
    }

    /**
     * If the single traces.txt exists, it is copied whole, and only when some line contains
     * packageName; otherwise /data/anr is listed for files whose names contain the package name. A
     * null listing, as for an unreadable directory, copies nothing.
     */
    public static void copyAnrTraces(File cacheDir, final String packageName) {
        ArrayList<File> anrFiles = null;
        File tracesFile = new File("/data/anr/traces.txt");
        if (tracesFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(tracesFile))) {
                while (true) {
                    String line;
                    if ((line = reader.readLine()) == null) break;
                    if (line.contains(packageName)) {
                        anrFiles = new ArrayList<>(1);
                        anrFiles.add(tracesFile);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            File anrDir = new File("/data/anr");
            if (anrDir.exists()) {
                File[] anrFileArray = anrDir.listFiles(new FilenameFilter() {
                    @Override
                    public final boolean accept(File dir, String name) {
                        return name.contains(packageName);
                    }
                });
                if (anrFileArray != null) {
                    anrFiles = new ArrayList<>(anrFileArray.length);
                    Collections.addAll(anrFiles, anrFileArray);
                }
            }
        }
        if (anrFiles != null) {
            for (File file : anrFiles) {
                try {
                    // Copied files keep their names, and one failed copy does not stop the rest.
                    FileUtils.copyFile(file, new File(cacheDir.getAbsolutePath() + "/crash", file.getName()));
                } catch (Exception ignored) {

                }
            }
        }
    }
}
