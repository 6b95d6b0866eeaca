// Replacement written for this project: a UTC time kept to the microsecond.
package edu.iris.Fissures.model;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroSecondDate extends Date {

    /** Microseconds since 1970-01-01T00:00:00Z. */
    public MicroSecondDate(long microSeconds) {
        super(Math.floorDiv(microSeconds, 1000L));
        this.microSeconds = microSeconds;
    }

    /**
     * Parses a UTC time such as "20100305T12:30:00Z"; throws a RuntimeException when it can't.
     */
    public MicroSecondDate(String s) {
        this(LocalDateTime.parse(s, ISO_BASIC).toEpochSecond(ZoneOffset.UTC) * 1000000L);
    }

    public MicroSecondDate subtract(TimeInterval interval) {
        return new MicroSecondDate(microSeconds - interval.getMicroSeconds());
    }

    public boolean after(Date when) {
        return microSeconds > microsOf(when);
    }

    public boolean before(Date when) {
        return microSeconds < microsOf(when);
    }

    public String toString() {
        return Instant.ofEpochSecond(0, microSeconds * 1000L).toString();
    }

    static long microsOf(Date d) {
        return d instanceof MicroSecondDate ? ((MicroSecondDate)d).microSeconds : d.getTime() * 1000L;
    }

    final long microSeconds;

    static final DateTimeFormatter ISO_BASIC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HH:mm:ss'Z'")
            .withResolverStyle(ResolverStyle.STRICT);

    private static final Logger logger = LoggerFactory.getLogger(MicroSecondDate.class);
}
