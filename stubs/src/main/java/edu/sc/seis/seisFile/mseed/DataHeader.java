// Replacement written for this project: the fixed header of a miniSEED data record.
package edu.sc.seis.seisFile.mseed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataHeader {

    DataHeader(byte[] record) {
        b = ByteBuffer.wrap(record, 0, SIZE);
    }

    public String getStationIdentifier() {
        return text(8, 5);
    }

    public String getLocationIdentifier() {
        return text(13, 2);
    }

    public String getChannelIdentifier() {
        return text(15, 3);
    }

    public String getNetworkCode() {
        return text(18, 2);
    }

    public Btime getStartBtime() {
        return new Btime(b, 20);
    }

    /** start + (samples - 1) / rate, or start when there is no rate. */
    public Btime getLastSampleBtime() {
        long start = getStartBtime().getEpochMicros();
        double rate = getSampleRate();
        int samples = b.getShort(30) & 0xffff;
        if(rate <= 0 || samples == 0) {
            return new Btime(start);
        }
        return new Btime(start + Math.round((samples - 1) * 1000000.0 / rate));
    }

    public Btime getEndTime() {
        return getLastSampleBtime();
    }

    public int getDataQualityFlags() {
        return b.get(38) & 0xff;
    }

    public String toString() {
        return getNetworkCode() + "." + getStationIdentifier() + "." + getLocationIdentifier() + "."
                + getChannelIdentifier() + " " + getStartBtime();
    }

    double getSampleRate() {
        double f = b.getShort(32), m = b.getShort(34);
        if(f == 0 || m == 0) {
            return 0;
        }
        if(f > 0) {
            return m > 0 ? f * m : -f / m;
        }
        return m > 0 ? -m / f : 1 / (f * m);
    }

    String text(int offset, int length) {
        return new String(b.array(), offset, length, StandardCharsets.US_ASCII);
    }

    static final int SIZE = 48;

    final ByteBuffer b;

    private static final Logger logger = LoggerFactory.getLogger(DataHeader.class);
}
