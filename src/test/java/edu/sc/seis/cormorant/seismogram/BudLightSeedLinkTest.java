/*
 * Tests BudLightSeedLink from start to finish. Records.serve starts a SeedLink server on a free
 * port, holding fixed miniSEED records, and points the seedlink.port property at it. main or run
 * then selects records by network, station, location and channel, and BudLightWriter files them
 * into hourly miniSEED files under a Data folder. Each test caps the count with -m or
 * setMaxRecords, and its timeout fails a run that does not finish. Every test works in its own
 * temporary folder, so no files carry from one test to the next.
 */
package edu.sc.seis.cormorant.seismogram;

import static org.junit.Assert.assertEquals;

import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BudLightSeedLinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The four XX.ABC.00.BHZ records the selection must keep; serveTwoStations fills them and
     * assertHourFiles checks them.
     */
    DataRecord[] z = new DataRecord[4];

    /** XX.ABC.00.BHZ from 02:57 to 03:02, among records of another location, channel and station. */
    void serveTwoStations() throws Exception {
        for(int i = 0; i < z.length; i++) {
            // Each start is a second of the day. 10620 s is 02:57:00, so z[0] and z[1] (02:58:40)
            // fall in hour 02, and z[2] (03:00:20) and z[3] (03:02:00) fall in hour 03. z[1]'s
            // last sample, at 03:00:19, still lands in the 02 file because the file is chosen by
            // the record's start.
            z[i] = Records.make("XX.ABC.00.BHZ", 10620 + 100 * i);
        }
        // Each extra record differs from the selection in location, channel, or network and
        // station. A filter that ignored any one of these would write a file the count check
        // catches.
        Records.serve(tmp.getRoot(), z[0], Records.make("XX.ABC.10.BHZ", 10620), z[1],
                      Records.make("XX.ABC.00.BHN", 10620), z[2], Records.make("YY.DEF.00.BHZ", 10620), z[3]);
    }

    void assertHourFiles(File data) throws Exception {
        // Counts regular files at any depth under Data, so a record written in any other station
        // or channel folder also fails.
        assertEquals(2, Files.walk(data.toPath()).filter(Files::isRegularFile).count());
        // The path is HOUR, then location and channel, then the year, day and hour of the record
        // start.
        Records.assertFile(new File(data, HOUR + "00.BHZ_2010_005_02.mseed"), z[0], z[1]);
        Records.assertFile(new File(data, HOUR + "00.BHZ_2010_005_03.mseed"), z[2], z[3]);
    }

    @Test(timeout = 20000)
    public void mainWritesTheSelectedRecordsIntoHourFiles() throws Exception {
        serveTwoStations();
        File data = new File(tmp.getRoot(), "Data");
        // -m 4 matches the four records that pass the -n, -s, -l and -c selection.
        BudLightSeedLink.main(new String[] {"-n", "XX", "-s", "ABC", "-l", "00", "-c", "BHZ", "-m", "4",
                                            "-d", data.getPath()});
        assertHourFiles(data);
    }

    @Test(timeout = 20000)
    public void mainSendsTheCommandsFileSkippingCommentsAndBlanks() throws Exception {
        serveTwoStations();
        File cmds = tmp.newFile("cmds");
        PrintWriter out = new PrintWriter(cmds);
        // The single println embeds newlines, giving a # line, STATION ABC XX, a blank line,
        // SELECT 00BHZ.D and DATA. The expected files are the same as with -n, -s, -l and -c, so
        // the commands alone must select.
        out.println("# only XX.ABC.00.BHZ\nSTATION ABC XX\n\nSELECT 00BHZ.D\nDATA");
        out.close();
        File data = new File(tmp.getRoot(), "Data");
        BudLightSeedLink.main(new String[] {"-f", cmds.getPath(), "-m", "4", "-d", data.getPath()});
        assertHourFiles(data);
    }

    @Test(expected = IOException.class)
    public void loadCommandsOfAMissingFileThrows() throws Exception {
        // A missing commands file must raise IOException rather than yield no commands.
        BudLightSeedLink.loadCommands(new File(tmp.getRoot(), "missing").getPath());
    }

    /** Runs bud with a writer draining its queue into Data, as main joins them. */
    File runWithWriter(BudLightSeedLink bud, DataRecordQueue queue) {
        File data = new File(tmp.getRoot(), "Data");
        Thread t = new Thread(new BudLightWriter(data, queue));
        // Daemon, so the writer, which waits on the queue, cannot keep the JVM alive after the
        // test.
        t.setDaemon(true);
        t.start();
        bud.run();
        return data;
    }

    @Test(timeout = 20000)
    public void locationFilterPassesOnlyListedIds() throws Exception {
        DataRecord ten = Records.make("XX.ABC.10.BHZ", 0);
        Records.serve(tmp.getRoot(), Records.make("XX.ABC..BHZ", 0), Records.make("XX.ABC.00.BHZ", 0), ten);
        DataRecordQueue queue = new DataRecordQueue();
        BudLightSeedLink bud = new BudLightSeedLink(queue);
        // "" does not match the blank id "  "
        bud.setLocIdFilter(new String[] {"", "10"});
        // Of the three records served, only ten passes the filter, so the run is expected to stop
        // after taking it.
        bud.setMaxRecords(1);
        File data = runWithWriter(bud, queue);
        assertEquals(1, Files.walk(data.toPath()).filter(Files::isRegularFile).count());
        // Second 0 falls in hour 00.
        Records.assertFile(new File(data, HOUR + "10.BHZ_2010_005_00.mseed"), ten);
    }

    @Test(timeout = 20000)
    public void reconnectsAfterSilence() throws Exception {
        DataRecord[] three = {Records.make("XX.ABC.00.BHZ", 0), Records.make("XX.ABC.00.BHZ", 100),
                              Records.make("XX.ABC.00.BHZ", 200)};
        Records.serve(tmp.getRoot(), three);
        DataRecordQueue queue = new DataRecordQueue();
        BudLightSeedLink bud = new BudLightSeedLink(queue);
        // 0.01 minute is 600,000 µs, or 0.6 s; silence longer than that after the three records
        // triggers the reconnect.
        bud.reconnectNoData = new TimeInterval(0.01, UnitImpl.MINUTE);
        // ends only once the three come again after the reconnect
        bud.setMaxRecords(6);
        File data = runWithWriter(bud, queue);
        // Six records arrive but the file holds each of the three once, so the repeats are
        // dropped.
        Records.assertFile(new File(data, HOUR + "00.BHZ_2010_005_00.mseed"), three);
    }

    /**
     * HOUR is the network/station/year/day folder path plus the file prefix; every record from
     * Records.make starts on 2010 day 005.
     */
    static final String HOUR = "XX/ABC/2010/005/XX.ABC.";
}
