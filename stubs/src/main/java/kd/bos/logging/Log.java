// Stand-in for the host platform: a logger (over java.util.logging; "{}" marks an argument).
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        logger.info(sb.append(format.substring(from)).toString());
    }
}
