package com.quarera.log;

import android.content.Context;
import android.util.Log;

import com.ta.util.log.ILogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every log line to the app's log file (LogUtils.BASE_FILENAME in its files folder), each
 * with its time, level and tag. When the file passes MAX_SIZE the old lines move to
 * BASE_FILENAME + ".1" and a new file begins.
 */
public class ITAPrintToDataLogger implements ILogger {
    private static final long MAX_SIZE = 2 * 1024 * 1024;
    private static final String LEVELS = "??VDIWEA";

    private final File mFile;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer mWriter;

    public ITAPrintToDataLogger(Context context) {
        mFile = new File(context.getFilesDir(), LogUtils.BASE_FILENAME);
    }

    @Override
    public synchronized void print(int priority, String tag, String message) {
        char level = priority >= 0 && priority < LEVELS.length() ? LEVELS.charAt(priority) : '?';
        try {
            if (mWriter == null || mFile.length() > MAX_SIZE) {
                open();
            }
            mWriter.write(mTimeFormat.format(new Date()) + " " + level + "/" + tag + ": " + message + "\n");
            mWriter.flush();
        } catch (IOException e) {
            Log.e("ITAPrintToDataLogger", "cannot write " + mFile, e);
            mWriter = null;
        }
    }

    private void open() throws IOException {
        if (mWriter != null) {
            mWriter.close();
        }
        if (mFile.length() > MAX_SIZE) {
            File old = new File(mFile.getPath() + ".1");
            old.delete();
            mFile.renameTo(old);
        }
        mFile.getParentFile().mkdirs();
        mWriter = new FileWriter(mFile, true);
    }
}
