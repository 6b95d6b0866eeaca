// Replacement written for this project: miniSEED times as MicroSecondDates.
package edu.sc.seis.fissuresUtil.mseed;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.seisFile.mseed.Btime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FissuresConvert {

    public static MicroSecondDate getMicroSecondTime(Btime time) {
        return new MicroSecondDate(time.getEpochMicros());
    }

    private static final Logger logger = LoggerFactory.getLogger(FissuresConvert.class);
}
