/*
 * Tests IrisDirListing, built from the space-split fields of a directory listing line or from its
 * own CSV, whose toCSV order is year, month, day, time, permissions, size and name. A line showing
 * a time has no year, so the year comes from the current GMT year, or the year before for a date
 * still to come.
 */
package edu.sc.seis.cormorant.seismogram;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class IrisDirListingTest {

    @Test
    public void parsesListingLinesAndRoundTripsCSV() {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // The year is read from the GMT clock so the expectations match whatever year the test
        // runs in.
        int year = cal.get(Calendar.YEAR);
        IrisDirListing withTime = new IrisDirListing("-rw-r--r-- 1 sod seis 4096 Jan 1 00:01 a.mseed".split(" "));
        assertEquals(year + ",Jan,1,00:01,-rw-r--r--,4096,a.mseed", withTime.toCSV());
        cal.clear();
        cal.set(year, Calendar.JANUARY, 1, 0, 1);
        // getModTime is Jan 1 00:01 GMT of the current year, in milliseconds.
        assertEquals(cal.getTime().getTime(), withTime.getModTime().getTime());
        // A date still to come this year is last year's.
        IrisDirListing lastYear = new IrisDirListing("-rw-r--r-- 1 sod seis 4096 Dec 31 23:59 a.mseed".split(" "));
        assertEquals(year - 1 + ",Dec,31,23:59,-rw-r--r--,4096,a.mseed", lastYear.toCSV());

        // A line with a year in place of a time gets the time 00:00.
        IrisDirListing withYear = new IrisDirListing("-rw-r--r-- 1 sod seis 512 Dec 25 2009 b.mseed".split(" "));
        String csv = "2009,Dec,25,00:00,-rw-r--r--,512,b.mseed";
        assertEquals(csv, withYear.toCSV());
        // The CSV form parses back to the same CSV.
        assertEquals(csv, new IrisDirListing(csv).toCSV());
    }

    @Test(expected = RuntimeException.class)
    public void unknownMonthThrows() {
        // An unknown month name must fail with a RuntimeException.
        new IrisDirListing("2010,Foo,5,00:00,-rw-r--r--,1,c.mseed").getModTime();
    }
}
