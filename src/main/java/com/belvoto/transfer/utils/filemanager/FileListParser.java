package com.belvoto.transfer.utils.filemanager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the lines of `ls -l` run on one folder, as printed by Android's toolbox, by toybox and by
 * GNU ls:
 * <pre>
 * drwxrwx--x root     sdcard_rw          2014-01-01 00:00 Alarms          (toolbox)
 * -rw-rw---- 1 root sdcard_rw 1024 2016-01-01 00:00 a.txt                 (toybox)
 * lrwxrwxrwx 1 u g 4 Dec 16 08:10 link -> target                          (GNU)
 * -rw-r--r-- 1 u g 5 Dec 16  2025 old name.txt                            (GNU)
 * </pre>
 * The "total" line and lines that are not entries are skipped; a link keeps its own name.
 */
public final class FileListParser {
    private static final Pattern MODE = Pattern.compile("[-dlcbps][-rwxsStTl]{9}[.+@]?");
    private static final Pattern TOKEN = Pattern.compile("\\S+");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern ISO_DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?");
    private static final Pattern YEAR = Pattern.compile("\\d{4}");
    private static final Pattern TIME_ZONE = Pattern.compile("[+-]\\d{4}");
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    public final List<ShellFileEntry> files = new ArrayList<>();

    private FileListParser() {
    }

    public static FileListParser parse(Activity activity, String parentPath, List<String> lines) {
        FileListParser result = new FileListParser();
        for (String line : lines) {
            ShellFileEntry entry = parseLine(activity, parentPath, line);
            if (entry != null) {
                result.files.add(entry);
            }
        }
        return result;
    }

    /**
     * @return the entry, or null for a line that names no entry
     */
    static ShellFileEntry parseLine(Activity activity, String parentPath, String line) {
        if (line == null) {
            return null;
        }
        ArrayList<String> tokens = new ArrayList<>();
        ArrayList<Integer> ends = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            tokens.add(m.group());
            ends.add(m.end());
        }
        if (tokens.size() < 4 || !MODE.matcher(tokens.get(0)).matches()) {
            return null;
        }
        char type = tokens.get(0).charAt(0);
        // The date follows owner and group, so it is looked for from the third field on.
        for (int i = 2; i + 1 < tokens.size(); i++) {
            Calendar date = Calendar.getInstance();
            date.clear();
            int last;
            Matcher iso = ISO_DATE.matcher(tokens.get(i));
            Matcher time = TIME.matcher(tokens.get(i + 1));
            if (iso.matches() && time.matches()) {
                date.set(Integer.parseInt(iso.group(1)), Integer.parseInt(iso.group(2)) - 1,
                        Integer.parseInt(iso.group(3)));
                setTime(date, time);
                last = i + 1;
                if (last + 1 < tokens.size() && TIME_ZONE.matcher(tokens.get(last + 1)).matches()) {
                    last++;
                }
            } else if (i + 2 < tokens.size() && month(tokens.get(i)) >= 0
                    && NUMBER.matcher(tokens.get(i + 1)).matches()) {
                String yearOrTime = tokens.get(i + 2);
                int day = Integer.parseInt(tokens.get(i + 1));
                Matcher t = TIME.matcher(yearOrTime);
                if (YEAR.matcher(yearOrTime).matches()) {
                    date.set(Integer.parseInt(yearOrTime), month(tokens.get(i)), day);
                } else if (t.matches()) {
                    // A time instead of a year: within the last half year.
                    Calendar now = Calendar.getInstance();
                    date.set(now.get(Calendar.YEAR), month(tokens.get(i)), day);
                    setTime(date, t);
                    if (date.getTimeInMillis() > now.getTimeInMillis() + 24L * 60 * 60 * 1000) {
                        date.add(Calendar.YEAR, -1);
                    }
                } else {
                    continue;
                }
                last = i + 2;
            } else {
                continue;
            }
            int nameStart = ends.get(last) + 1;
            if (nameStart > line.length()) {
                return null;
            }
            String name = line.substring(nameStart);
            if (type == 'l') {
                int arrow = name.indexOf(" -> ");
                if (arrow >= 0) {
                    name = name.substring(0, arrow);
                }
            }
            if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                return null;
            }
            long size = 0;
            String before = tokens.get(i - 1);
            if (type != 'd' && NUMBER.matcher(before).matches()) {
                size = Long.parseLong(before);
            }
            return new ShellFileEntry(activity, parentPath, name, type, size, date.getTimeInMillis());
        }
        return null;
    }

    private static void setTime(Calendar date, Matcher time) {
        date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.group(1)));
        date.set(Calendar.MINUTE, Integer.parseInt(time.group(2)));
        if (time.group(3) != null) {
            date.set(Calendar.SECOND, Integer.parseInt(time.group(3)));
        }
    }

    private static int month(String token) {
        if (token.length() != 3) {
            return -1;
        }
        int index = MONTHS.indexOf(token.toLowerCase(Locale.US));
        return index >= 0 && index % 3 == 0 ? index / 3 : -1;
    }
}
