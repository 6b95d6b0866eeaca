package edu.sc.seis.cormorant.seismogram;

import edu.sc.seis.fissuresUtil.comparator.DataRecordBeginComparator;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue with a soft limit. getWork returns a batch of one channel's records sorted by begin time.
 */
public class DataRecordQueue {

    Comparator<DataRecord> drComparator = new DataRecordBeginComparator();

    LinkedList<DataRecord> queue = new LinkedList<DataRecord>();

    int maxQueueSize = 100000;

    protected int queueSize = 0;

    public DataRecordQueue() {
        this(100000);
    }

    public DataRecordQueue(int maxSize) {
        maxQueueSize = maxSize;
    }

    public int getSize() {
        return queueSize;
    }

    /**
     * Waits only while size is strictly above maxQueueSize, so the queue can hold maxQueueSize +
     * 1, for example 100001 with the default. An interrupt ends the wait, keeps the interrupt
     * status and adds the record anyway.
     */
    public synchronized void addWork(DataRecord o) {
        while(getSize() > maxQueueSize) {
            try {
                // Wakes a waiting consumer before this producer blocks.
                notifyAll();
                wait();
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        addWorkNoWait(o);
    }

    /**
     * Ignores the size limit.
     */
    public synchronized void addWorkNoWait(DataRecord o) {
        queue.addLast(o);
        queueSize++;
        notifyAll();
    }

    /**
     * Blocks until non-empty, then takes the head plus every queued record with equal network,
     * station, channel and location strings, compared untrimmed. An interrupt while waiting returns
     * an empty list and keeps the interrupt status.
     */
    public synchronized List<DataRecord> getWork() {
        while(queue.isEmpty()) {
            try {
                notifyAll();
                wait();
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                return new ArrayList<DataRecord>();
            }
        }
        List<DataRecord> out = new ArrayList<DataRecord>();
        DataRecord dr = queue.removeFirst();
        queueSize--;
        out.add(dr);
        DataHeader drHead = dr.getHeader();
        Iterator<DataRecord> it = queue.iterator();
        while(it.hasNext()) {
            DataRecord matchingDR = it.next();
            DataHeader matchingHeader = matchingDR.getHeader();
            if(drHead.getNetworkCode().equals(matchingHeader.getNetworkCode())
                    && drHead.getStationIdentifier()
                             .equals(matchingHeader.getStationIdentifier())
                    && drHead.getChannelIdentifier()
                             .equals(matchingHeader.getChannelIdentifier())
                    && drHead.getLocationIdentifier()
                             .equals(matchingHeader.getLocationIdentifier())) {
                it.remove();
                out.add(matchingDR);
                queueSize--;
            }
        }
        // Wakes producers waiting for space.
        notifyAll();
        Collections.sort(out, drComparator);
        return out;
    }

    private static final Logger logger = LoggerFactory.getLogger(DataRecordQueue.class);
}
