// Stand-in of the host platform's API (kd.bos.*), not the host: a logger that writes to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object msg, Object... args) {
        // Below ERROR, this prints only if the system property stub.log is true; the platform's
        // logger follows its logging configuration instead.
        if (Boolean.getBoolean("stub.log") || "ERROR".equals(level)) {
            System.err.println(level + " " + name + ": " + msg + (args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
        }
    }

    public void info(Object msg, Object... args) {
        write("INFO", msg, args);
    }

    public void debug(Object msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void warn(Object msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(Object msg, Object... args) {
        write("ERROR", msg instanceof Throwable ? msg.toString() : msg, args);
    }
}
