/*
 * Sends tagged log messages at five levels either to Android Logcat or, when isSavaToFile is true,
 * appends them as timestamped lines to a log file under savePath's Logs folder. init must run
 * before any file write, because writeToFile drops the message with a Logcat error while logPath
 * is null. The file name is fixed on the first write and reused for the rest of the process. Each
 * write opens the file in append mode, writes one line and closes it again.
 */
package com.android.bt.scale.common.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 功能：自定义一个实时写入文件的调试类，存放在sdcard/daltalia/Logs目录下.
 */

public class LogToFile {
    private static final char VERBOSE = 'v';//起始调试级别

    private static final char DEBUG = 'd';//调试级别

    private static final char INFO = 'i';//一般输出信息 的级别

    private static final char WARN = 'w';//输出的警告信息级别

    private static final char ERROR = 'e';//输出的错误信息级别

    /**
     * Built once when the class loads, from the external storage root plus the app's own folder.
     */
    public static final String savePath = Environment.getExternalStorageDirectory() + "/daltalia/";

    /**
     * Shared by file names and line timestamps; the hyphen and underscore pattern keeps colons out
     * of file names.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

    private static String logPath;

    private static String TAG = "LogToFile";

    /**
     * Checked first by every level method; a static boolean starts as false, so those methods go
     * to Logcat until it is set.
     */
    private static boolean isSavaToFile;

    /**
     * Null until the first file write, then kept, so every later line of the process lands in the
     * same file.
     */
    private static String fileName;

    public static void init() {
        // getFilePath creates the daltalia folder itself; the Logs subfolder is only created
        // later, in writeToFile.
        logPath = getFilePath() + "Logs";
    }

    /**
     * 初始化目录
     */
    private static String getFilePath() {
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        return savePath;
    }

    public static void v(String tag, String msg) {
        if (!isSavaToFile) {
            Log.v(tag, msg);
            return;
        }
        writeToFile(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        if (!isSavaToFile) {
            Log.d(tag, msg);
            return;
        }
        writeToFile(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        if (!isSavaToFile) {
            Log.i(tag, msg);
            return;
        }
        writeToFile(INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        if (!isSavaToFile) {
            Log.w(tag, msg);
            return;
        }
        writeToFile(WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        if (!isSavaToFile) {
            Log.e(tag, msg);
            return;
        }
        writeToFile(ERROR, tag, msg);
    }

    /**
     * 将log信息写入文件中
     *
     * @param type 调试级别
     * @param tag  标记
     * @param msg  日志内容
     */
    private static void writeToFile(char type, String tag, String msg) {
        if (logPath == null) {
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }
        if (fileName == null) {
            // Named after the moment of the first write, e.g. savePath + "Logs/log_" +
            // "yyyy-MM-dd_HH-mm-ss" + ".log".
            fileName = logPath + "/log_" + dateFormat.format(new Date()) + ".log";
        }
        // One line per call: timestamp, level letter, tag and message separated by spaces.
        String log = dateFormat.format(new Date()) + " " + type + " " + tag + " " + msg + "\n";

        File file = new File(logPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        BufferedWriter bw = null;
        try {
            // The true flag appends, so earlier lines in the same file are kept across calls.
            FileOutputStream fos = new FileOutputStream(fileName, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log);

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Closing flushes the buffered text to the file; without it the line could stay in the
            // buffer and be lost.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
