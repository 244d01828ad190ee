/*
 * Logs messages to a debug file in the app's external files directory, to logcat unless PROD is
 * set, and to an in-memory buffer when DEBUG is set. The file writer is opened lazily on the first
 * write, starts with a header line, and is flushed after every line. initDebugWriter closes the
 * writer so that the next write reopens the file.
 */
package com.ixnetro.cassino;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logg {

    private static boolean DEBUG = false;
    private static long begin = System.currentTimeMillis();
    private static FileWriter debugWriter;
    /**
     * Collects i and e messages, each prefixed with its level, while DEBUG is on.
     */
    private static StringBuilder sb = new StringBuilder();

    private static boolean PROD = true;  //turns off logcat output
    public static boolean USE_FILE = true;

    public static void v(String tag, String message) {
        // v goes only to logcat, so while PROD is set it is dropped entirely.
        if (PROD) return;
        Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        if (!PROD) {
            Log.i(tag, message);
        }

        if (USE_FILE) {
            writeDebug(message, "i");
        }

        if (DEBUG) {
            sb.append("i:" + message + "\n");
        }
    }

    public static void e(String tag, String message) {

        if (!PROD) {
            Log.e(tag, message);
        }

        if (USE_FILE) {
            writeDebug(message, "e");
        }

        if (DEBUG) {
            sb.append("e:" + message + "\n");
        }
    }

    /**
     * Returns null if opening fails. writeDebug then throws inside its own try, so that line is
     * lost and the next write tries to open the file again.
     */
    private static FileWriter getDebugWriter() throws IOException {
        if (debugWriter == null) {
            try {
                File debugWriterFile = getDebugWriterFile();
                // Without the error-log flag the file starts empty; otherwise new lines are
                // appended after those of earlier runs.
                if (!MainActivity.hasCassinoErrorLog()) {
                    debugWriterFile.delete();
                    debugWriter = new FileWriter(debugWriterFile, false);
                } else {
                    debugWriter = new FileWriter(debugWriterFile, true);
                }

                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd H:m:s z");

                // begin is the time this class was loaded, in epoch milliseconds, so each header
                // marks one class load.
                String data = "begin: " + begin + " " + df.format(Calendar.getInstance().getTime()) + "\n";
                debugWriter.write(data);
            } catch (Exception e) {
                // not through Logg.e: it would come back here while the writer is still missing
                if (!PROD) {
                    Log.e("cassino", "getDebugWriter error: " + e.getMessage());
                }
            }
        }
        return debugWriter;
    }

    private static File getDebugWriterFile() {
        return new File(CassinoApplication.getInstance().getExternalFilesDir(null) + "/debugLog.txt");
    }

    /**
     * Writes each line as level:millis:message and flushes it so it reaches the file at once. Any
     * failure is swallowed.
     */
    private static void writeDebug(String message, String which) {
        try {
            FileWriter fWriter = getDebugWriter();
            fWriter.write(which + ":" + String.valueOf(System.currentTimeMillis()) + ":");
            fWriter.write(message);
            fWriter.write("\n");
            fWriter.flush();
        } catch (Exception e) {

        }
    }

    public static void initDebugWriter() {
        // The open writer is closed. The next write reopens the file, decides again between
        // truncating and appending, and writes a new header line.
        try {
            if (debugWriter != null) debugWriter.close();
        } catch (IOException e) {
        }
        debugWriter = null;
    }

    /**
     * Renders the throwable's full stack trace into a string.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        t.printStackTrace(pWriter);

        return sWriter.toString();
    }
}
