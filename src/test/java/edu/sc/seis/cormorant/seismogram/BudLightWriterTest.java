/*
 * Tests BudLightWriter by calling outputToFile directly and comparing file bytes with
 * Records.assertFile. Every record here is XX.ABC.00.BHZ on 2010 day 5, hour 00, so all share one
 * hour file. The tests cover ordering within a file, recovery of a file's range by a new writer,
 * no-data records, and parking of out-of-order records while the queue is busy.
 */
package edu.sc.seis.cormorant.seismogram;

import static edu.sc.seis.cormorant.seismogram.Records.assertFile;
import static org.junit.Assert.assertFalse;

import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BudLightWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * r[i] starts at 100*i s and its last sample is at 100*i+99 s, so neighbouring records never
     * overlap.
     */
    DataRecord[] r = new DataRecord[6];

    File hour;

    @Before
    public void setUp() throws Exception {
        for(int i = 0; i < r.length; i++) {
            r[i] = Records.make("XX.ABC.00.BHZ", 100 * i);
        }
        hour = new File(tmp.getRoot(), "XX/ABC/2010/005/XX.ABC.00.BHZ_2010_005_00.mseed");
    }

    @Test
    public void keepsEachFileInOrderAcrossRestarts() throws Exception {
        BudLightWriter writer = new BudLightWriter(tmp.getRoot());
        writer.outputToFile(Arrays.asList(r[2], r[3]));
        assertFile(hour, r[2], r[3]);
        // out of order, then a duplicate: rewritten sorted, once each
        writer.outputToFile(Arrays.asList(r[1], r[3]));
        assertFile(hour, r[1], r[2], r[3]);
        // restarts recover the file's range
        new BudLightWriter(tmp.getRoot()).outputToFile(Arrays.asList(r[4]));
        assertFile(hour, r[1], r[2], r[3], r[4]);
        // r[0] starts before everything already in the file, so it must be placed first rather
        // than appended.
        new BudLightWriter(tmp.getRoot()).outputToFile(Arrays.asList(r[0]));
        assertFile(hour, r[0], r[1], r[2], r[3], r[4]);
    }

    @Test
    public void noDataRecordsGoToTheirOwnFile() throws Exception {
        // The test treats the record built with quality flags 16 as no-data. It must land in the
        // hour path plus "nodata", and the normal hour file must never be created.
        DataRecord noData = Records.make("XX.ABC.00.BHZ", 0, 16);
        new BudLightWriter(tmp.getRoot()).outputToFile(Arrays.asList(noData));
        assertFile(new File(hour.getPath() + "nodata"), noData);
        assertFalse(hour.exists());
    }

    @Test(timeout = 20000)
    public void parksOutOfOrderWhenTheQueueIsNearlyFullAndMergesWhenIdle() throws Exception {
        // Capacity 10 holding nine records is what the writer sees as nearly full.
        DataRecordQueue queue = new DataRecordQueue(10);
        for(int i = 0; i < 9; i++) {
            queue.addWork(Records.make("YY.DEF.00.BHZ", 100 * i));
        }
        BudLightWriter writer = new BudLightWriter(tmp.getRoot(), queue);
        writer.outputToFile(Arrays.asList(r[0], r[2]));
        // r[1] is earlier than r[2], which is already written, so with the queue nearly full it
        // goes to the .ooo file while r[3] and r[4] are appended.
        writer.outputToFile(Arrays.asList(r[1], r[3], r[4]));
        File ooo = new File(hour.getPath() + ".ooo");
        assertFile(ooo, r[1]);
        assertFile(hour, r[0], r[2], r[3], r[4]);
        // All nine queued records share one channel, so one getWork empties the queue and leaves
        // the writer idle.
        queue.getWork();
        Thread t = new Thread(writer);
        t.setDaemon(true);
        t.start();
        // Waits until the .ooo file is merged away and the hour file holds five 512-byte records
        // (2560 bytes); the timeout fails the test if that never happens.
        while(ooo.exists() || hour.length() < 5 * 512) {
            Thread.sleep(10);
        }
        assertFile(hour, r[0], r[1], r[2], r[3], r[4]);
    }
}
