/*
 * Logs to logcat and, when file logging is enabled, to one log file per day through a background
 * Handler. The single shared instance is configured from outside by setting config, context, the
 * static levels and writerHandler, and only then fileLoggingEnabled. debug formats a line with
 * timestamp, calling class and thread, prints it and passes it to writeAsync, which posts it to
 * LogWriter. LogWriter buffers lines, switches to a new dated file after rolloverTime, prunes old
 * files beyond maxFiles and appends to the current file.
 */
package app.remote.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logger implements Serializable {
    /**
     * These static levels gate every instance: consoleLevel decides whether debug formats
     * anything, fileLevel whether a line is posted to the writer; they are separate from the
     * LogConfig fields and must be copied from them.
     */
    public static int consoleLevel = Log.VERBOSE;
    public static int fileLevel = Log.INFO;
    public static Logger instance;
    public Logger.LogConfig config;
    public Logger.LogWriter writerHandler;
    public volatile boolean fileLoggingEnabled = false;
    public File logFile;
    /**
     * Once the clock passes this, handleMessage drops logFile so the next write starts a file for
     * the new date; the initial 0 forces that on the first message.
     */
    public long rolloverTime = 0L;
    public String tag = "ULogger";
    public Lock lock = new ReentrantLock();
    public Context context;
    /**
     * Orders files by the first yyyy-MM-dd date in their name, oldest first, so prepareLogFile
     * deletes from the front; if either name lacks a parsable date the pair compares equal.
     */
    public Comparator<File> fileOrder = new Comparator<File>() {
        private Date parseDate(File file) {
            String fname = file.getName();
            Pattern pattern = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d");
            Matcher matcher = pattern.matcher(fname);
            if (matcher.find()) {
                String temp = matcher.group();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    return sdf.parse(temp);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }

        public int compare(File lhs, File rhs) {
            Date d1 = this.parseDate(lhs);
            Date d2 = this.parseDate(rhs);
            return d1 != null && d2 != null ? (d1.before(d2) ? -1 : 1) : 0;
        }
    };
    public FileFilter logFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Only names starting with log count toward maxFiles, which includes the
            // log_<date>.log files this class creates.
            return pathname.getName().startsWith("log");
        }
    };

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void writeAsync(int logLevel, String message) {
        // writerHandler must be set whenever fileLoggingEnabled is true. initLog sets the flag
        // after the writer.
        if (this.fileLoggingEnabled && logLevel >= fileLevel) {
            // Message what 1 marks an ordinary line that LogWriter may keep buffered; any other
            // what makes it flush.
            Message msg = this.writerHandler.obtainMessage(1, message);
            this.writerHandler.sendMessage(msg);
        }

    }

    public void debug(String message, Object... arguments) {
        // Only consoleLevel decides here; the file level is checked later in writeAsync, so with
        // consoleLevel above DEBUG nothing reaches the file either.
        if (consoleLevel <= Log.DEBUG) {
            this.lock.lock();

            try {
                String log = this.formatLine(this.formatMessage(message, arguments));
                this.writeAsync(Log.DEBUG, log);
                Log.d(this.tag, log);
            } finally {
                this.lock.unlock();
            }
        }

    }

    public final String formatLine(String message) {
        String caller = null;
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace != null) {
            // Takes the first frame that is not native, not in Thread and not in Logger, usually
            // the code that called debug; for sendRes it is RemoteServiceClient at its formatLine
            // call.
            for (StackTraceElement s : trace) {
                if (!s.isNativeMethod() && !s.getClassName().equals(Thread.class.getName()) && !s.getClassName().equals(Logger.class.getName())) {
                    caller = "[" + s.getClassName() + ":" + s.getLineNumber() + "]";
                    break;
                }
            }
        }

        long threadId = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String ts = format.format(new Date());
        // Without a caller the line is just timestamp - message; with one it reads timestamp -
        // [class:line] - threadId-threadName - message.
        if (caller != null) {
            message = caller + " - " + threadId + "-" + threadName + " - " + message;
        }

        return ts + " - " + message;
    }

    public final String formatMessage(String message, Object... arguments) {
        if (message == null) {
            return "null log format";
        } else {
            try {
                // Any formatting failure, such as a % with no matching argument, returns the
                // message unchanged; a null message becomes a fixed placeholder text.
                return String.format(message, arguments);
            } catch (Exception e) {
                return message;
            }
        }
    }

    /**
     * Defaults are file logging off, a 16384-character buffer and ten files; initLog replaces
     * every field.
     */
    public static class LogConfig {
        public boolean enabled = false;
        public int consoleLevel = Log.VERBOSE;
        public int fileLevel = Log.INFO;
        public String logDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "log";
        public int bufferSize = 16384;
        public int maxFiles = 10;
    }

    public final class LogWriter extends Handler {
        public int bufferLimit;
        public StringBuffer buffer;

        public LogWriter(Looper looper, int bufferLimit) {
            super(looper);
            this.bufferLimit = bufferLimit;
            this.buffer = new StringBuffer(bufferLimit);
        }

        /**
         * Returns false while the current file still exists, so per line it does nothing;
         * otherwise it prunes old files, sets the next rolloverTime, creates today's
         * log_<date>.log and returns true, which tells the caller to add the version header.
         */
        public boolean prepareLogFile() {
            if (Logger.this.logFile != null && Logger.this.logFile.exists()) {
                return false;
            } else {
                File dir = new File(Logger.this.config.logDir);
                if (dir.exists()) {
                    File[] files = dir.listFiles(Logger.this.logFileFilter);
                    if (files != null && files.length != 0 && files.length >= Logger.this.config.maxFiles) {
                        // Deletes enough of the oldest files to leave room for one more: with
                        // maxFiles 10 and 12 files present, 12 - 10 + 1 = 3 are deleted, leaving
                        // 9.
                        int oldFiles = files.length - Logger.this.config.maxFiles + 1;
                        List<File> fileList = Arrays.asList(files);
                        Collections.sort(fileList, Logger.this.fileOrder);

                        for(int i = 0; i < oldFiles; ++i) {
                            File delFile = fileList.get(i);
                            delFile.delete();
                        }

                    }
                }

                String logDir = Logger.this.config.logDir;
                long nowM = System.currentTimeMillis();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                String today = f.format(nowM);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");

                try {
                    // rolloverTime comes from today's date plus a fixed late time, so the first
                    // message after it makes handleMessage drop logFile and start the next day's
                    // file.
                    Date endOfDay = sdf.parse(today + " 23-59-59");
                    Logger.this.rolloverTime = endOfDay.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String fileName = "log_" + today + ".log";
                File file = new File(logDir);
                if (!file.exists()) {
                    file.mkdirs();
                }

                File todayFile = new File(logDir + File.separator + fileName);
                Log.d(Logger.this.tag, "createLogFile " + logDir + File.separator + fileName);
                if (!todayFile.exists()) {
                    try {
                        todayFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Logger.this.logFile = todayFile;
                return true;
            }
        }

        public String buildVersionInfo(Context context) {
            StringBuilder info = new StringBuilder();
            PackageInfo pi = null;

            try {
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                pi = null;
            }

            info.append(pi != null ? pi.versionName : "Unknown");
            info.append("; ");
            info.append(Build.VERSION.RELEASE);
            info.append("; ");
            info.append(Build.MODEL);
            info.append("; ");
            return info.toString();
        }

        @Override
        public void handleMessage(Message msg) {
            // Checked on every message so a long-running process moves to a new dated file after
            // rolloverTime.
            if (Logger.this.rolloverTime < System.currentTimeMillis()) {
                Log.d(Logger.this.tag, "this is new day log.");
                Logger.this.logFile = null;
            }

            int what = msg.what;
            String message = (String)msg.obj;
            // An empty message with an empty buffer is ignored; an empty message with buffered
            // text still reaches the flush check, so a what other than 1 can flush pending text.
            if (!TextUtils.isEmpty(message) || this.buffer.length() != 0) {
                if (this.prepareLogFile()) {
                    this.buffer.append(this.buildVersionInfo(Logger.this.context)).append("\n");
                }

                if (!TextUtils.isEmpty(message)) {
                    this.buffer.append(message);
                    this.buffer.append("\n");
                }

                if (what != 1 || this.buffer.length() >= this.bufferLimit) {
                    synchronized(this) {
                        if (this.buffer.length() != 0) {
                            // Normally false here, because the first prepareLogFile call already
                            // created the file; it returns true only if the file vanished in
                            // between, and then the header is written directly.
                            boolean newFile = this.prepareLogFile();
                            BufferedWriter out = null;

                            try {
                                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Logger.this.logFile, true)));
                                if (newFile) {
                                    out.write(this.buildVersionInfo(Logger.this.context));
                                    out.write("\n");
                                }

                                String log = this.buffer.toString();
                                // The buffer is cleared before the write, so if writing fails that
                                // text is not written again later.
                                this.buffer.setLength(0);
                                out.write(log);
                                out.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }

                    }
                }
            }
        }
    }
}
