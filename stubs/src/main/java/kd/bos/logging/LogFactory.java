/* Stand-in for the host platform: loggers that write to standard error. */
package kd.bos.logging;

/**
 * Prints to standard error, showing a throwable without its stack trace, where platform loggers
 * write to the configured log output.
 */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + ": " + message + " " + error);
            }

            @Override
            public void error(Throwable error) {
                System.err.println("ERROR " + name + ": " + error);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }
        };
    }
}
