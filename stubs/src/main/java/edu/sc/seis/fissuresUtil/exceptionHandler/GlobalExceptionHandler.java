// Replacement written for this project: logs a message with its exception.
package edu.sc.seis.fissuresUtil.exceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalExceptionHandler {

    public static void handle(String message, Throwable t) {
        logger.error(message, t);
    }

    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);
}
