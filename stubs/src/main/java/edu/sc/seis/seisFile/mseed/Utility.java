// Replacement written for this project: clean-up of record lists.
package edu.sc.seis.seisFile.mseed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utility {

    /**
     * In a list sorted by start, removes each record that starts at or before the last sample of
     * an earlier kept record of the same channel.
     */
    public static void cleanDuplicatesOverlaps(List<DataRecord> records) {
        HashMap<String, Long> lastSample = new HashMap<String, Long>();
        Iterator<DataRecord> it = records.iterator();
        while(it.hasNext()) {
            DataHeader head = it.next().getHeader();
            String channel = head.getNetworkCode() + head.getStationIdentifier()
                    + head.getLocationIdentifier() + head.getChannelIdentifier();
            Long end = lastSample.get(channel);
            if(end != null && head.getStartBtime().getEpochMicros() <= end) {
                it.remove();
            } else {
                lastSample.put(channel, head.getLastSampleBtime().getEpochMicros());
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Utility.class);
}
