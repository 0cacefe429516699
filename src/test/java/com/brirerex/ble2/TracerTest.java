/*
 * Checks that the shared Tracer keeps only its newest LIMIT_SIZE messages. It also checks that
 * peakLast hands them out oldest first, one per call, until it returns null.
 */
package com.brirerex.ble2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracerTest {

    @Test
    public void keepsTheNewestUnderItsLimitAndHandsOutTheOldestFirst() {
        Tracer tracer = Tracer.getInstance();
        // Tracer is a shared instance, so its messages are cleared here and its limit is restored
        // in finally; otherwise other tests would see this test's state.
        int limit = tracer.LIMIT_SIZE;
        tracer.getMessages().clear();
        try {
            tracer.LIMIT_SIZE = 3;
            for (int i = 1; i <= 5; i++) {
                tracer.addLog(i == 5 ? Tracer.TraceType.ERROR : Tracer.TraceType.DEBUG, "message " + i);
            }
            List<String> messages = tracer.getMessages();
            assertEquals(3, messages.size());
            // Five messages under a limit of 3 keep messages 3, 4 and 5. Each line ends with the
            // type name padded to a fixed width, followed by the text.
            assertTrue(messages.get(0).endsWith("DEBUG      message 3"));
            assertTrue(messages.get(2).endsWith("ERROR      message 5"));

            // Each call returns the next oldest message that has not been handed out yet.
            assertTrue(tracer.peakLast().endsWith("message 3"));
            assertTrue(tracer.peakLast().endsWith("message 4"));
            assertTrue(tracer.peakLast().endsWith("message 5"));
            assertNull(tracer.peakLast());
        } finally {
            tracer.LIMIT_SIZE = limit;
        }
    }
}
