// Replacement written for this project: orders data records by start time.
package edu.sc.seis.fissuresUtil.comparator;

import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataRecordBeginComparator implements Comparator<DataRecord> {

    public int compare(DataRecord a, DataRecord b) {
        return Long.compare(a.getHeader().getStartBtime().getEpochMicros(),
                            b.getHeader().getStartBtime().getEpochMicros());
    }

    private static final Logger logger = LoggerFactory.getLogger(DataRecordBeginComparator.class);
}
