/*
 * Collects timestamped log lines for one module in an in-memory buffer; getContent returns
 * everything appended so far.
 */
package com.galsario.streamer.schedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TaskLog {
    private static final String LINE_SEPARATOR = "\n";
    /**
     * hh is the 12-hour hour with no AM/PM marker, so 13:05 prints as 01:05.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss SSS";
    private final static String LOG_FORMAT = "%s %s: %s";
    private final StringBuilder buffer;
    private final String moduleName;

    public TaskLog(String module) {
        this.buffer = new StringBuilder();
        this.moduleName = module;
    }

    private void appendLine(String module, String log) {
        // A new formatter is made on each call, so no formatter state is shared between calls.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        String date = formatter.format(new Date());
        // Produces "date module: message", for example "2020-01-01 01:05:00 000 net: timeout".
        String targetLog = String.format(LOG_FORMAT, date, module, log);
        buffer.append(targetLog).append(LINE_SEPARATOR);
    }

    public void logError(String log, Exception e) {
        appendLine(moduleName, log);
        // Class.toString prefixes "class ", giving e.g. "class java.io.IOException:msg"; the extra
        // separator leaves a blank line after the entry.
        appendLine(moduleName, e.getClass() + ":" + e.getMessage() + LINE_SEPARATOR);
    }

    public String getContent() {
        return buffer.toString();
    }

    public void log(String log) {
        appendLine(moduleName, log);
    }
}
