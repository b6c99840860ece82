// Stand-in for the host platform's API (kd.bos): hands out loggers that print to stderr.
// Messages take either "{}" or printf-style placeholders, as the module's callers pass both.
package kd.bos.logging;

import java.time.LocalDateTime;
import java.util.IllegalFormatException;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            int at;
            while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            if (argIndex > 0) {
                return sb.toString();
            }
            try {
                return String.format(format, args);
            } catch (IllegalFormatException e) {
                return format;
            }
        }

        @Override
        public void info(String msg) {
            print("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            print("INFO", format(format, args), null);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg, null);
        }

        @Override
        public void warn(String format, Object... args) {
            print("WARN", format(format, args), null);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String format, Object... args) {
            print("ERROR", format(format, args), null);
        }

        /**
         * This stub's logger always reports error logging as enabled, whereas a real logger
         * answers from its configured level.
         */
        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
