// Host platform stand-in: a logger writing to standard error, with SLF4J-style {} placeholders.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    /**
     * A trailing Throwable is not used for a placeholder; its stack trace follows the line.
     */
    private void write(String level, String msg, Object[] args) {
        Throwable thrown = null;
        int count = args == null ? 0 : args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[count - 1];
            count--;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        sb.append(' ').append(level).append(" [").append(Thread.currentThread().getName()).append("] ");
        sb.append(name).append(" - ");
        String text = String.valueOf(msg);
        int from = 0;
        int used = 0;
        while (used < count) {
            int at = text.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(text, from, at).append(String.valueOf(args[used]));
            used++;
            from = at + 2;
        }
        sb.append(text.substring(from));
        PrintStream err = System.err;
        synchronized (err) {
            err.println(sb);
            if (thrown != null) {
                thrown.printStackTrace(err);
            }
        }
    }
}
