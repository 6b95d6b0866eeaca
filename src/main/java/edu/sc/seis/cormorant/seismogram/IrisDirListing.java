package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One directory listing entry, either parsed from a whitespace-split listing line or round-tripped
 * through toCSV.
 */
public class IrisDirListing {

    /**
     * Field order matches toCSV. Splitting is on every comma, so a field containing a comma shifts
     * the rest.
     */
    public IrisDirListing(String csv) {
        String[] items = csv.split(",");
        year = Integer.parseInt(items[0]);
        month = items[1];
        day = Integer.parseInt(items[2]);
        time = items[3];
        perm = items[4];
        size = Integer.parseInt(items[5]);
        filename = items[6];
    }

    /**
     * Indices 0, 4, 5, 6 and 8 hold perm, size, month, day and filename. Index 7 is either a year
     * or an HH:MM time. A non-numeric value is taken as the time, and the year becomes the current
     * GMT year, as in "Mar 5 12:30", or the one before when that date is still to come.
     */
    public IrisDirListing(String[] items) {
        perm = items[0];
        size = Integer.parseInt(items[4]);
        month = items[5];
        day = Integer.parseInt(items[6]);
        try {
            year = Integer.parseInt(items[7]);
        } catch(NumberFormatException e) {
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            MicroSecondDate now = ClockUtil.now();
            cal.setTime(now);
            year = cal.get(GregorianCalendar.YEAR);
            time = items[7];
            // A listing gives a time only for recent files, so a date still to come is last year's.
            if(getModTime().after(now)) {
                year--;
            }
        }
        filename = items[8];
    }

    public String toCSV() {
        return year + "," + month + "," + day + "," + time + "," + perm + "," + size + ","
                + filename;
    }

    /**
     * Year 2010, "Mar", day 5, "12:30" gives "20100305T12:30:00Z". Failures, including an unknown
     * month, are logged with the CSV and rethrown.
     */
    public MicroSecondDate getModTime() {
        try {
            return new MicroSecondDate(year
                    + BudLightWriter.twoDigit.format(getMonthInt(month))
                    + BudLightWriter.twoDigit.format(day) + "T" + time + ":00Z");
        } catch(RuntimeException t) {
            logger.error(toCSV(), t);
            throw t;
        }
    }

    /**
     * Case-insensitive and 1-based; throws for anything not in monthToInt.
     */
    public static int getMonthInt(String month) {
        for(int i = 0; i < monthToInt.length; i++) {
            if(monthToInt[i].equalsIgnoreCase(month)) { return i + 1; }
        }
        throw new RuntimeException("Can't find month number for '" + month + "'");
    }

    public static final String[] monthToInt = {"Jan",
                                              "Feb",
                                              "Mar",
                                              "Apr",
                                              "May",
                                              "Jun",
                                              "Jul",
                                              "Aug",
                                              "Sep",
                                              "Oct",
                                              "Nov",
                                              "Dec"};

    String perm;

    int year;

    int day;

    String month;

    /**
     * Stays "00:00" when the listing gives a year instead of a time.
     */
    String time = "00:00";

    String filename;

    int size;

    private static final Logger logger = LoggerFactory.getLogger(IrisDirListing.class);
}
