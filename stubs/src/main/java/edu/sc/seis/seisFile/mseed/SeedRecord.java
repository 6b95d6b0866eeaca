// Replacement written for this project: reads one miniSEED record from a stream.
package edu.sc.seis.seisFile.mseed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SeedRecord {

    public static SeedRecord read(DataInput in) throws IOException, SeedFormatException {
        return read(in, 4096);
    }

    /**
     * Reads the fixed header, the blockette chain and the rest of the record, whose length comes
     * from blockette 1000, or is defaultLength without one. EOFException when the stream ends.
     */
    public static SeedRecord read(DataInput in, int defaultLength) throws IOException,
            SeedFormatException {
        byte[] bytes = fill(in, new byte[0], DataHeader.SIZE);
        if("DRQM".indexOf(bytes[6]) < 0) {
            throw new SeedFormatException("Not a data record header, quality indicator '"
                    + (char)bytes[6] + "'");
        }
        int length = defaultLength;
        int at = DataHeader.SIZE - 1;
        int next = u16(bytes, 46);
        while(next != 0) {
            // the chain only moves forward
            if(next <= at) {
                throw new SeedFormatException("Blockette offset " + next + " after " + at);
            }
            at = next;
            bytes = fill(in, bytes, at + 8);
            if(u16(bytes, at) == 1000) {
                length = 1 << bytes[at + 6];
            }
            next = u16(bytes, at + 2);
        }
        if(length < bytes.length || length > 1 << 20) {
            throw new SeedFormatException("Bad record length " + length);
        }
        return new DataRecord(fill(in, bytes, length));
    }

    static int u16(byte[] b, int offset) {
        return (b[offset] & 0xff) << 8 | (b[offset + 1] & 0xff);
    }

    /** bytes lengthened to length, the new part read from in. */
    static byte[] fill(DataInput in, byte[] bytes, int length) throws IOException {
        if(length <= bytes.length) {
            return bytes;
        }
        byte[] out = Arrays.copyOf(bytes, length);
        in.readFully(out, bytes.length, length - bytes.length);
        return out;
    }

    private static final Logger logger = LoggerFactory.getLogger(SeedRecord.class);
}
