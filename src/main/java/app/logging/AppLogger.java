/*
 * Static logging front end for an Android app. Each call is first checked against the logLevel
 * threshold. printLog then copies the message into an in-memory LogBuffer, optionally appends it
 * to a java.util.logging file, and writes it to logcat. init must run first: it reads the buffer
 * size, threshold and file switch from app resources. It then registers a preferences listener on
 * a shared executor, so that a "pref_DebugLogs" value of true forces DEBUG and false restores the
 * resource level. init also chains an uncaught-exception handler that logs the throwable before
 * passing it on.
 */
package app.logging;

import app.res.BoolResources;
import app.res.IntegerResources;
import app.util2.SharedExecutor;
import app.util2.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@SuppressWarnings("WeakerAccess")
public class AppLogger {
    /**
     * Android priority threshold: a message passes when logLevel <= its priority. With WARN (5),
     * debug (3) is dropped and error (6) is kept; init and the preference listener overwrite this
     * value.
     */
    public static int logLevel = Log.WARN;
    private static boolean includeThreadInfo;
    /**
     * Base name of the log file; init replaces it with the package name, giving
     * <filesDir>/<package>.log.
     */
    private static String logFileName = "com.example.app.log";
    /**
     * Byte limit passed to FileHandler, and also the LogBuffer size when resources are unavailable
     * at init.
     */
    private static int maxFileBytes = 250000;
    private static boolean appendToFile = true;
    /**
     * Guards lazy FileHandler creation and every publish/flush pair, so file records from
     * different threads don't interleave.
     */
    private static Object fileLock = new Object();
    /**
     * Null until init; while null, printLog skips file output entirely.
     */
    private static File logDir;
    private static volatile FileHandler fileHandler;
    /**
     * Gates file output in printLog; init sets it from the log_to_file boolean resource.
     */
    private static boolean consoleEnabled;
    private static Context appContext;

    private static LogBuffer logBuffer;

    // Re-reads the log level whenever the debug log preference changes
    private static final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Ignores every key except pref_DebugLogs. The listener is kept in a static
                    // final field, which gives it the strong reference it needs, since
                    // SharedPreferences holds registered listeners weakly.
                    if (!Utils.isEmpty(key) && "pref_DebugLogs".equals(key) && prefs != null) {
                        AppLogger.loadPrefs(prefs);
                        if (logLevel <= Log.DEBUG) {
                            AppLogger.debug("Log", "NEW LOG LEVEL = " + logLevel);
                        }
                    }
                }
            };

    /**
     * Must run before the preference path is used, because applyDebugPref dereferences appContext.
     * With resources, log_max_size sizes both the ring buffer (clamped by LogBuffer) and the file
     * limit; without them the buffer uses maxFileBytes and the threshold falls back to ERROR.
     */
    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        logFileName = appContext.getPackageName();
        logDir = appContext.getFilesDir();
        Resources res = appContext.getResources();
        if (res != null) {
            logBuffer = new LogBuffer(res.getInteger(IntegerResources.log_max_size));
            logLevel = res.getInteger(IntegerResources.log_level);
            consoleEnabled = res.getBoolean(BoolResources.log_to_file);
            maxFileBytes = res.getInteger(IntegerResources.log_max_size);
        } else {
            logBuffer = new LogBuffer(maxFileBytes);
            logLevel = Log.ERROR;
        }
        // Preferences load asynchronously, so right after init the resource level applies until
        // the stored preference replaces it.
        SharedExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = appContext.getSharedPreferences(Utils.getPrefsName(appContext), 0);
                if (prefs != null) {
                    prefs.registerOnSharedPreferenceChangeListener(prefListener);
                    AppLogger.loadPrefs(prefs);
                }
            }
        });
        // Log uncaught exceptions, then hand them on to the previous handler
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // errorAlways bypasses the threshold, so crashes are recorded at any logLevel; the
                // tag has the form name-id, e.g. main-1.
                AppLogger.errorAlwaysWithCause(thread.getName() + "-" + thread.getId(), "UNCAUGHT EXCEPTION", ex);
                previousHandler.uncaughtException(thread, ex);
            }
        });
        if (logLevel <= Log.DEBUG) {
            AppLogger.debug("Log", "Initialize: sLogLevel=" + logLevel);
        }
    }

    public static void debug(String tag, String msg) {
        if (logLevel <= Log.DEBUG) { //DEBUG
            AppLogger.printLog(Log.DEBUG, tag, msg);
        }
    }

    /**
     * Checks the threshold before building the stack-trace string, so disabled levels skip that
     * work; debug then checks it again.
     */
    public static void debugWithCause(String tag, String msg, Throwable ex) {
        if (logLevel <= Log.DEBUG) {
            AppLogger.debug(tag, msg + "\n" + Log.getStackTraceString(ex));
        }
    }

    public static void debugThrowable(String logTag, Throwable ex) {
        if (logLevel <= Log.DEBUG) {
            AppLogger.debug(logTag, Log.getStackTraceString(ex));
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            AppLogger.printLog(Log.ERROR, tag, msg);
        }
    }

    public static void errorWithCause(String tag, String msg, Throwable ex) {
        if (logLevel <= Log.ERROR) {
            AppLogger.error(tag, msg + "\n" + Log.getStackTraceString(ex));
        }
    }

    public static void errorThrowable(String tag, Throwable ex) {
        if (logLevel <= Log.ERROR) {
            AppLogger.error(tag, Log.getStackTraceString(ex));
        }
    }

    /**
     * formatArgs joins the arguments with no separator and writes "null" for null elements, so
     * ("id=", 7) logs "id=7".
     */
    @Deprecated
    public static void errorArgs(String tag, Object... args) {
        if (logLevel <= Log.ERROR) {
            String msg = formatArgs(args);
            AppLogger.error(tag, msg);
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void verbose(String tag, String msg) {
        if (logLevel <= Log.VERBOSE) { //VERBOSE
            AppLogger.printLog(Log.VERBOSE, tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (logLevel <= Log.WARN) {
            AppLogger.printLog(Log.WARN, tag, msg);
        }
    }

    public static void warnWithCause(String tag, String msg, Throwable ex) {
        if (logLevel <= Log.WARN) {
            AppLogger.warn(tag, msg + "\n" + Log.getStackTraceString(ex));
        }
    }

    /**
     * Ignores logLevel, for output that must not be filtered, such as uncaught exceptions.
     */
    public static void errorAlways(String tag, String msg) {
        AppLogger.printLog(Log.ERROR, tag, msg);
    }

    public static void errorAlwaysWithCause(String tag, String msg, Throwable ex) {
        AppLogger.errorAlways(tag, msg + "\n" + Log.getStackTraceString(ex));
    }

    public static String stackTraceOf(Throwable ex) {
        return Log.getStackTraceString(ex);
    }

    /**
     * Receives every message that passed its level check, before file or logcat output; does
     * nothing until init has created the buffer.
     */
    private static void writeToBuffer(int level, String tag, String msg) {
        if (logBuffer != null) {
            logBuffer.append2(System.currentTimeMillis(), levelChar(level), tag, msg);
        }
    }

    /**
     * Maps the Android priorities to one letter; any other value, such as ASSERT, gives 'N'.
     */
    private static char levelChar(int level) {
        switch (level) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
        }
        return 'N';
    }

    private static String formatArgs(Object[] args) {
        StringBuilder sb = new StringBuilder();
        if (includeThreadInfo) {
            sb.append(Thread.currentThread().getId()).append(',');
            sb.append(Thread.currentThread().getName()).append(' ');
        }
        // A null array yields an empty message, or only the thread prefix.
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            sb.append(arg != null ? arg.toString() : "null");
        }
        return sb.toString();
    }
    /**
     * The preference is stored as a string; a missing key reads as "false".
     */
    private static void loadPrefs(SharedPreferences prefs) {
        applyDebugPref(prefs.getString("pref_DebugLogs", Boolean.toString(false)));
    }

    /**
     * The buffer gets the raw message, logcat gets it after the optional thread prefix, and the
     * file gets level letter, tag and message, e.g. "W/Net: timeout". Returns the logcat call's
     * result.
     */
    private static int printLog(int priority, String tag, String msg) {
        writeToBuffer(priority, tag, msg);

        // Capacity hint: the message plus room for the thread prefix.
        int initialLen = msg.length() + 20;
        StringBuilder sb = new StringBuilder(initialLen);
        if (includeThreadInfo) {
            sb.append(Thread.currentThread().getId()).append(',');
            sb.append(Thread.currentThread().getName()).append(' ');
        }
        sb.append(msg);

        if (consoleEnabled && logDir != null) {
            synchronized (fileLock) {
                // Created on the first file write, so no file exists until something is logged.
                // Count 1 means a single file of about maxFileBytes, opened in append mode.
                if (fileHandler == null) {
                    try {
                        String f = logDir.getAbsolutePath() + File.separatorChar + logFileName + ".log";
                        fileHandler = new FileHandler(f, maxFileBytes, 1, appendToFile);
                        fileHandler.setLevel(Level.ALL);
                        fileHandler.setFormatter(new LogFormatter());
                    } catch (IOException ex) {
                        Log.e("Log", "Failed to create log output file", ex);
                        // Left null so the next printLog tries creation again; first the ".lck"
                        // file that FileHandler keeps beside the log path is removed.
                        fileHandler = null;
                        String path = logDir.getAbsolutePath();
                        // Remove the handler's lock file
                        StringBuilder sbb = new StringBuilder(path);
                        sbb.append(File.separatorChar);
                        sbb.append(logFileName);
                        sbb.append(".log");
                        sbb.append(".lck");
                        String lockFilePath = sbb.toString();
                        File f = new File(lockFilePath);
                        f.delete();
                    }
                }
                if (fileHandler != null) {
                    // Level.ALL only carries the record; the real priority is the letter prefix,
                    // and LogFormatter adds the thread id and timestamp. Flushing after each
                    // record keeps the file current if the process dies right afterwards.
                    fileHandler.publish(new LogRecord(Level.ALL, levelChar(priority) + "/" + tag + ": " + msg));
                    fileHandler.flush();
                }
            }
        }

        String outmsg = sb.toString();
        switch (priority) {
            //noinspection ConstantConditions
            case Log.ERROR:
                return Log.e(tag, outmsg);
            //noinspection ConstantConditions
            case Log.WARN:
                return Log.w(tag, outmsg);
            //noinspection ConstantConditions
            case Log.INFO:
                return Log.i(tag, outmsg);
            //noinspection ConstantConditions
            case Log.DEBUG:
                return Log.d(tag, outmsg);
            //noinspection ConstantConditions
            case Log.VERBOSE:
                return Log.v(tag, outmsg);
        }
        // Reached only for priorities outside VERBOSE..ERROR; none of the public methods here pass
        // one.
        return Log.println(priority, tag, outmsg);
    }

    /**
     * Boolean.valueOf accepts "true" in any letter case. Anything else restores the resource
     * level, and if resources are null the current level is kept.
     */
    private static void applyDebugPref(String prefValue) {
        if (Boolean.valueOf(prefValue)) {
            logLevel = Log.DEBUG;
        } else {
            Resources res = AppLogger.appContext.getResources();
            if (res != null) {
                logLevel = res.getInteger(IntegerResources.log_level);
            }
        }
    }

    /**
     * Produces "[threadID]time:message" plus a newline. Its SimpleDateFormat is not thread-safe,
     * but format runs inside the publish calls made under fileLock.
     */
    protected static class LogFormatter extends Formatter {
        private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z");

        @Override
        public String format(LogRecord rec) {
            StringBuilder buf = new StringBuilder(50);
            buf.append('[').append(rec.getThreadID()).append(']');
            buf.append(dateFormat.format(new Date(rec.getMillis())));
            buf.append(':');
            buf.append(rec.getMessage());
            buf.append('\n');
            return buf.toString();
        }
    }
}
