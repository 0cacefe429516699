/*
 * Checks that the shared Logger passes to listeners the messages that its level lets through, that
 * debug messages never reach listeners, and that a removed listener hears nothing. Because the
 * logger is a singleton, the finally block removes the listener and restores the debug level for
 * later tests.
 */
package com.brirerex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private final List<String> heard = new ArrayList<>();
    private final Logger.LoggerListener listener = new Logger.LoggerListener() {
        public void eventLog(int level, String message) {
            // Level and message are recorded as one string. "2 f: w" shows that a warning comes at
            // level 2, with its two arguments joined by ": ".
            heard.add(level + " " + message);
        }
    };

    private void logAll() {
        Logger logger = Logger.getInstance();
        logger.logError("e");
        logger.logWarning("f", "w");
        logger.logInfo("i");
        logger.logDebug("d");
    }

    @Test
    public void listenersHearWhatTheLevelLetsThroughButNoDebug() {
        Logger logger = Logger.getInstance();
        logger.addEventListener(listener);
        logger.addEventListener(listener);
        try {
            logger.setLevel(Logger.LOG_DEBUG_LVL);
            logAll();
            assertEquals(List.of("1 e", "2 f: w", "3 i"), heard);

            heard.clear();
            logger.setLevel(Logger.LOG_WARNING_LVL);
            logAll();
            assertEquals(List.of("1 e", "2 f: w"), heard);

            heard.clear();
            // Level 0 lets nothing through, not even errors.
            logger.setLevel(0);
            logAll();
            assertEquals(List.of(), heard);

            logger.setLevel(Logger.LOG_DEBUG_LVL);
            // One removal is enough after the two adds.
            logger.removeEventListener(listener);
            logAll();
            assertEquals(List.of(), heard);
        } finally {
            logger.removeEventListener(listener);
            logger.setLevel(Logger.LOG_DEBUG_LVL);
        }
    }
}
