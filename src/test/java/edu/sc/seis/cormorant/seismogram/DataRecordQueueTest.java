/*
 * Tests DataRecordQueue. getWork returns every queued record of the head's channel, sorted by
 * start, and leaves records of other channels queued. An interrupt during a wait on an empty queue
 * returns an empty list with the thread's interrupt flag still set.
 */
package edu.sc.seis.cormorant.seismogram;

import static org.junit.Assert.assertEquals;

import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DataRecordQueueTest {

    @Test
    public void getWorkTakesTheHeadsChannelSorted() throws Exception {
        DataRecord late = Records.make("XX.ABC.00.BHZ", 200);
        DataRecord otherLoc = Records.make("XX.ABC.10.BHZ", 0);
        DataRecord early = Records.make("XX.ABC.00.BHZ", 100);
        DataRecordQueue queue = new DataRecordQueue();
        for(DataRecord dr : Arrays.asList(late, otherLoc, early)) {
            queue.addWork(dr);
        }
        // late is at the head, so both 00 records come back sorted (early before late), and
        // otherLoc stays queued.
        assertEquals(Arrays.asList(early, late), queue.getWork());
        assertEquals(1, queue.getSize());
        assertEquals(Arrays.asList(otherLoc), queue.getWork());
    }

    @Test(timeout = 10000)
    public void interruptEndsTheWaitOnAnEmptyQueue() throws Exception {
        final DataRecordQueue queue = new DataRecordQueue();
        final List<Object> result = new ArrayList<Object>();
        Thread consumer = new Thread() {
            public void run() {
                result.add(queue.getWork());
                // Records whether the interrupt flag is still set after getWork returns.
                result.add(isInterrupted());
            }
        };
        consumer.start();
        // Gives the consumer time to block inside getWork before the interrupt arrives.
        Thread.sleep(100);
        consumer.interrupt();
        consumer.join();
        assertEquals(Arrays.asList(Collections.emptyList(), true), result);
    }
}
