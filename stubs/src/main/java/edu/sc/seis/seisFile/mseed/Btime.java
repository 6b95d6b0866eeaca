// Replacement written for this project: a SEED BTIME, UTC to 1/10000 s.
package edu.sc.seis.seisFile.mseed;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Btime {

    /** Reads the 10 BTIME bytes at offset. */
    Btime(ByteBuffer b, int offset) {
        year = b.getShort(offset) & 0xffff;
        jday = b.getShort(offset + 2) & 0xffff;
        hour = b.get(offset + 4) & 0xff;
        min = b.get(offset + 5) & 0xff;
        sec = b.get(offset + 6) & 0xff;
        tenthMilli = b.getShort(offset + 8) & 0xffff;
    }

    /** The BTIME holding a time in microseconds since 1970, cut to 1/10000 s. */
    Btime(long epochMicros) {
        long tenths = Math.floorDiv(epochMicros, 100L);
        long seconds = Math.floorDiv(tenths, 10000L);
        LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(seconds, 86400L));
        int secOfDay = (int)Math.floorMod(seconds, 86400L);
        year = date.getYear();
        jday = date.getDayOfYear();
        hour = secOfDay / 3600;
        min = secOfDay / 60 % 60;
        sec = secOfDay % 60;
        tenthMilli = (int)Math.floorMod(tenths, 10000L);
    }

    /** Microseconds since 1970-01-01T00:00:00Z. */
    public long getEpochMicros() {
        long seconds = LocalDate.ofYearDay(year, jday).toEpochDay() * 86400L + hour * 3600 + min * 60 + sec;
        return seconds * 1000000L + tenthMilli * 100L;
    }

    /** A readable UTC time, for logs. */
    public String toString() {
        return Instant.ofEpochSecond(0, getEpochMicros() * 1000L).toString();
    }

    public int year, jday, hour, min, sec, tenthMilli;

    private static final Logger logger = LoggerFactory.getLogger(Btime.class);
}
