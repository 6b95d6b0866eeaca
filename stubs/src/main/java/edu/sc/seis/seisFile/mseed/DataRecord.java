// Replacement written for this project: one miniSEED data record, kept as its bytes.
package edu.sc.seis.seisFile.mseed;

import java.io.DataOutput;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataRecord extends SeedRecord {

    DataRecord(byte[] bytes) {
        this.bytes = bytes;
        header = new DataHeader(bytes);
    }

    public DataHeader getHeader() {
        return header;
    }

    public int getRecordSize() {
        return bytes.length;
    }

    /** Writes the record's bytes as they were read. */
    public void write(DataOutput out) throws IOException {
        out.write(bytes);
    }

    final byte[] bytes;

    final DataHeader header;

    private static final Logger logger = LoggerFactory.getLogger(DataRecord.class);
}
