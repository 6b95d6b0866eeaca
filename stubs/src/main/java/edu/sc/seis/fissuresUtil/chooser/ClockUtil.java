// Replacement written for this project: the current time.
package edu.sc.seis.fissuresUtil.chooser;

import edu.iris.Fissures.model.MicroSecondDate;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClockUtil {

    public static MicroSecondDate now() {
        Instant now = Instant.now();
        return new MicroSecondDate(now.getEpochSecond() * 1000000L + now.getNano() / 1000);
    }

    private static final Logger logger = LoggerFactory.getLogger(ClockUtil.class);
}
