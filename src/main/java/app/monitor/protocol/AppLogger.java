/*
 * Static logging helpers: error messages go to the Android log, info and debug calls do nothing,
 * and writeLogFile appends a line to a text file at the root of external storage only while the
 * enabled flag is set. deleteLogFile removes that same file, since both methods build their File
 * from the shared logPath.
 */
package app.monitor.protocol;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AppLogger {

    /**
     * Starts false and nothing in this class sets it, so writeLogFile returns before touching
     * storage unless this is changed.
     */
    private static boolean enabled = false;
    /**
     * Evaluated once when the class loads, so the path is fixed for the life of the process.
     */
    private static String logPath = Environment.getExternalStorageDirectory() + "/appendLog.txt";

    /**
     * Opens a new writer in append mode on every call and adds a line separator after the message;
     * I/O errors are printed and swallowed, so callers never receive an exception.
     */
    public static void writeLogFile(String message) {
        logDebug("WriteLog", message);
        if (!enabled) {
            return;
        }
        // Only the removed storage state skips the write. Other unavailable states still attempt
        // it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return;
        }
        File file = new File(logPath);
        if (!file.exists()) {
            try {
                // A failed create is only printed; the write below still runs, and FileWriter
                // creates the file itself when it can.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            bufferedWriter.append(message);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    // Info output is disabled
    public static void logInfo(String tag, String message) {
    }

    // Debug output is disabled
    public static void logDebug(String tag, String message) {
    }

    public static void deleteLogFile() {
        File file = new File(logPath);
        if (file.exists()) {
            // The delete result only reaches logDebug, which discards it.
            logDebug("WriteLog", "  delete files ?:" + file.delete());
        }
    }

}
