// Replacement written for this project: one SeedLink packet, "SL", 6 hex digits, a 512-byte record.
package edu.sc.seis.seisFile.seedlink;

import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeedlinkPacket {

    SeedlinkPacket(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getSeqNum() {
        return Integer.parseInt(new String(bytes, 2, 6, StandardCharsets.US_ASCII), 16);
    }

    public DataRecord getMiniSeed() throws SeedFormatException, IOException {
        return (DataRecord)SeedRecord.read(new DataInputStream(new ByteArrayInputStream(bytes, 8, RECORD_SIZE)),
                                           RECORD_SIZE);
    }

    static final int RECORD_SIZE = 512;

    static final int SIZE = 8 + RECORD_SIZE;

    final byte[] bytes;

    private static final Logger logger = LoggerFactory.getLogger(SeedlinkPacket.class);
}
