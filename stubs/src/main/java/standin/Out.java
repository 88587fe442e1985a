// Stand-in server's output: every console line goes through here (stdout, plus the capture of StandInServer.run).
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class Out {
    private static StringBuilder capture;

    private Out() {}

    public static synchronized void println(String line) {
        System.out.println(line);
        System.out.flush();
        if (capture != null) capture.append(line).append('\n');
    }

    static synchronized void startCapture() { capture = new StringBuilder(); }

    static synchronized String stopCapture() {
        String s = capture == null ? "" : capture.toString();
        capture = null;
        return s;
    }

    /** A logger printing "[LEVEL] [name] message" (no name part when name is null), with stack traces. */
    public static Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String msg = r.getMessage();
                if (r.getParameters() != null && msg != null) {
                    try { msg = java.text.MessageFormat.format(msg, r.getParameters()); } catch (IllegalArgumentException ignored) {}
                }
                StringBuilder sb = new StringBuilder("[").append(r.getLevel().getName()).append("] ");
                if (name != null) sb.append('[').append(name).append("] ");
                sb.append(msg);
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append('\n').append(sw.toString().stripTrailing());
                }
                println(sb.toString());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }
}
