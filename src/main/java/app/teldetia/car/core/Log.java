/*
 * Keeps the most recent log lines in a bounded in-memory queue and can mirror each one to a sink.
 * Each i, w and e call goes through add, which stamps the time, appends the line and drops the
 * oldest lines beyond 1500. dump returns the retained lines joined by newlines.
 */
package app.teldetia.car.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** In-memory ring of recent log lines. */
public final class Log {
    private static final int KEEP = 1500;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    private static final SimpleDateFormat TIME =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Declared volatile so that a sink set on one thread is seen by loggers on other threads.
     */
    private static volatile Sink sink;

    private Log() {}

    /** Mirror every line to another sink. */
    public interface Sink {
        void line(char level, String message);
    }

    public static void setSink(Sink s) {
        sink = s;
    }

    public static void i(String msg) {
        add('I', msg);
    }

    public static void w(String msg) {
        add('W', msg);
    }

    public static void e(String msg) {
        add('E', msg);
    }

    public static void e(String msg, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        add('E', msg + ": " + sw);
    }

    private static void add(char level, String msg) {
        String line;
        // SimpleDateFormat is not thread-safe, so calls on the shared instance are serialized
        // here.
        synchronized (TIME) {
            line = TIME.format(new Date()) + " " + level + " " + msg;
        }
        synchronized (LINES) {
            LINES.addLast(line);
            while (LINES.size() > KEEP) {
                LINES.removeFirst();
            }
        }
        // The sink is read once into a local, so a concurrent setSink cannot change it between the
        // null check and the call. The sink receives the bare message, without the timestamp.
        Sink s = sink;
        if (s != null) {
            s.line(level, msg);
        }
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();
        synchronized (LINES) {
            for (String l : LINES) {
                sb.append(l).append('\n');
            }
        }
        return sb.toString();
    }
}
