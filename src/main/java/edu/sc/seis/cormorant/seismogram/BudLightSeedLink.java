/*
 * Connects to a SeedLink server through a SeedlinkReader and copies miniSEED data records from the
 * stream into a shared DataRecordQueue. The handshake is either the command lines in commands or a
 * STATION/SELECT/DATA sequence built from the station, network, location and channel fields.
 * Records can be filtered by location identifier and counted against maxRecords. An IO, format or
 * SeedLink error, or a silence longer than reconnectNoData, closes the reader and reconnects. main
 * parses options, starts a BudLightWriter on a daemon thread reading the same queue, and runs the
 * reader loop on the calling thread, which waits for the queue to drain before returning.
 */
package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;
import edu.sc.seis.fissuresUtil.exceptionHandler.GlobalExceptionHandler;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.seedlink.SeedlinkException;
import edu.sc.seis.seisFile.seedlink.SeedlinkPacket;
import edu.sc.seis.seisFile.seedlink.SeedlinkReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BudLightSeedLink implements Runnable {

    /**
     * Location identifiers a record must equal exactly, untrimmed, to be queued; null lets every
     * record through, while an empty array drops every record.
     */
    String[] locIdFilter;

    public BudLightSeedLink(DataRecordQueue queue) throws UnknownHostException,
            SeedlinkException, IOException {
        this(new SeedlinkReader(), queue);
    }

    public BudLightSeedLink(SeedlinkReader reader, DataRecordQueue queue) throws UnknownHostException,
            SeedlinkException,
            IOException {
        this.reader = reader;
        reader.setVerbose(verbose);
        this.queue = queue;
        // Properties.load throws NullPointerException on a null stream, so a missing resource
        // makes construction fail; try-with-resources closes the stream otherwise.
        try(InputStream in = BudLightSeedLink.class.getClassLoader().getResourceAsStream(DEFAULT_PROPS)) {
            props.load(in);
        }
        PropertyConfigurator.configure(props);
        logger.info("Logging configured");
    }

    public void run() {
        logger.info("run()");
        // Declared outside both loops, so the count of queued records survives reconnects; only
        // records that pass the location filter are counted.
        int i = 0;
        try {
            if(commands!=null) {
                for (String cmd : commands) {
                    String tcmd = cmd.trim();
                    // Blank lines and lines starting with # after trimming are skipped, but the
                    // untrimmed line is what gets sent.
                    if(tcmd.length() != 0 && !tcmd.startsWith("#")) {
                        logger.info("Cmd: "+cmd);
                        reader.sendCmd(cmd);
                    }
                }
            } else {
                // With the defaults this sends "STATION * *" and, since location and channel are
                // joined with no separator, "SELECT   BHZ.D" with the two-space location in front
                // of BHZ.
                reader.sendCmd("STATION "+station+" "+network);
                reader.sendCmd("SELECT "+location+channel+".D");
                reader.sendCmd("DATA");
            }
            reader.endHandshake();
            // Starts the silence timer only once the handshake is done, so the comparison below
            // never sees a null.
            lastPacketArrived = ClockUtil.now();
            while (keepGoing) {
                try {
                    // maxRecords of -1 means no limit; with the default of 10 the loop ends right
                    // after the tenth queued record.
                    while (keepGoing && (maxRecords == -1 || i < maxRecords)
                            && reader.isConnected()) {
                        if (!reader.available()) {
                            sleepALittle(1);
                            // True when now minus reconnectNoData, two minutes by default, is
                            // later than the last packet, i.e. more than two minutes without data;
                            // handleException blocks until reconnected and resets the timer.
                            if(ClockUtil.now().subtract(reconnectNoData).after(lastPacketArrived)) {
                                handleException(new Exception("No data in last "+reconnectNoData+", reconnecting"));
                            }
                            continue;
                        }
                        SeedlinkPacket slp = reader.next();
                        // Any packet resets the timer, including one the location filter then
                        // drops.
                        lastPacketArrived = ClockUtil.now();
                        DataRecord dr = slp.getMiniSeed();
                        boolean locIdFound = false;
                        if (locIdFilter != null) {
                            for (String locId : locIdFilter) {
                                if (dr.getHeader().getLocationIdentifier().equals(locId)) {
                                    locIdFound = true;
                                    break;
                                }
                            }
                        } else {
                            locIdFound = true;
                        }
                        if (locIdFound) {
                            queue.addWork(dr);
                            // Per-packet debug output only when a record limit is set.
                            if (maxRecords != -1) {
                                logger.debug("packet: " + slp.getSeqNum() + " "
                                        + dr.getHeader().toString());
                            }
                            i++;
                        }
                    }
                    logger.info("finishing, wait on writer: ("+(maxRecords == -1) + " || " + (i < maxRecords)+") && "+reader.isConnected());
                    reader.close();
                    // In main the writer runs on a daemon thread, so returning before the queue is
                    // empty, and before the writer lets go of it with its last batch written, would
                    // let the JVM exit with records still unwritten.
                    while(queue.getSize() > 0) {
                        sleepALittle(1);
                    }
                    synchronized(queue) {}
                    logger.info("Done!");
                    return;
                } catch(IOException e) {
                    // These three error types reconnect and fall back into the outer while,
                    // keeping i, so the limit counts across reconnections.
                    handleException(e);
                } catch(SeedFormatException e) {
                    handleException(e);
                } catch(SeedlinkException e) {
                    handleException(e);
                }
            }
        } catch(Exception e) {
            // Any other exception, including a SeedlinkException thrown by handleException itself,
            // ends run here and skips the wait for the queue to empty.
            GlobalExceptionHandler.handle("Exception occured while using SeedLink, quiting.",
                                           e);
        }
    }

    /**
     * An interrupt is swallowed, so the caller just resumes early with the interrupt status
     * cleared.
     */
    public static void sleepALittle(int millies) {
        try {
            Thread.sleep(millies);
        } catch(InterruptedException e) {
            // oh well
        }
    }

    public void setLocIdFilter(String[] locIdFilter) {
        this.locIdFilter = locIdFilter;
    }

    /**
     * Closes the reader, then retries reconnect every 30 seconds until connected or stop is
     * called; only IOException is retried, so a SeedlinkException from reconnect propagates to
     * run. The timer reset at the end gives the new connection a full reconnectNoData before
     * another silence reconnect.
     */
    private void handleException(Exception e) throws SeedlinkException {
        reader.close();
        GlobalExceptionHandler.handle("Exception in SeedLink, reconnecting.", e);
        while(keepGoing && ! reader.isConnected()) {
            try{
                reader.reconnect();
            } catch(IOException ee) {
                GlobalExceptionHandler.handle("Exception reconnecting SeedLink, try again in 30 seconds.",
                                               ee);
                reader.close();
                try {
                    Thread.sleep(1000 * 30);
                } catch (InterruptedException eee) {
                    // oh well
                }
            }
        }
        lastPacketArrived = ClockUtil.now();
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(int m) {
        maxRecords = m;
    }

    public void stop() {
        // Ends the read loop at its next check and the retry loop in handleException; run still
        // waits for the queue to drain before returning.
        keepGoing = false;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    boolean keepGoing = true;

    HashMap<String, Btime> lastPacket = new HashMap<String, Btime>();

    DataRecordQueue queue;

    /**
     * Default stops after 10 records; main's -m option or setMaxRecords with -1 runs without
     * limit.
     */
    int maxRecords = 10;

    /**
     * Used only when commands is null; "*" is sent as given and location defaults to two spaces.
     */
    String station = "*", network = "*", location = "  ", channel = "BHZ";

    List<String> commands;

    private SeedlinkReader reader;

    private static boolean verbose = false;

    Properties props = new Properties();

    MicroSecondDate lastPacketArrived;

    TimeInterval reconnectNoData = new TimeInterval(2, UnitImpl.MINUTE);

    /**
     * Keeps every line, blanks and # lines included, since run filters them; a path that is
     * missing, not a regular file or unreadable is logged and raises IOException.
     */
    public static List<String> loadCommands(String cmdFile) throws IOException {
        File f = new File(cmdFile);
        if(f.exists() && f.isFile() && f.canRead()) {
            try(BufferedReader in = new BufferedReader(new FileReader(f))) {
                List<String> cmds = new ArrayList<String>();
                String line;
                while((line = in.readLine()) != null) {
                    cmds.add(line);
                }
                return cmds;
            }
        }
        logger.error("Unable to read from "+cmdFile);
        throw new IOException("Unable to read from "+cmdFile);
    }

    public static void main(String[] args) throws Exception {
        String dataDir = "Data";
        DataRecordQueue queue = new DataRecordQueue();
        // Built before the arguments are parsed, so logging is configured even when only -h is
        // given; -h prints usage and parsing continues.
        BudLightSeedLink bud = new BudLightSeedLink(queue);
        for(int i = 0; i < args.length; i++) {
            if(args[i].equals("-h") || args[i].equals("--help")) {
                System.out.println("Usage:");
                System.out.println("-h         help");
                System.out.println("-n net     network");
                System.out.println("-s sta     station");
                System.out.println("-l loc     loc id");
                System.out.println("-c chan    channel");
                System.out.println("-m int     max records before quiting (-1 to run forever)");
                System.out.println("-f cmdfile        seedlink commands file to use instead of nslc from above");
                System.out.println("-d dir     data directory for budlight");
            }
            // Options that take a value are only recognised when another argument follows them, so
            // a flag given last is ignored.
            if(i < args.length - 1) {
                if(args[i].equals("-n")) {
                    bud.network = args[i + 1];
                    i++;
                }
                if(args[i].equals("-s")) {
                    bud.station = args[i + 1];
                    i++;
                }
                if(args[i].equals("-l")) {
                    bud.location = args[i + 1];
                    i++;
                }
                if(args[i].equals("-c")) {
                    bud.channel = args[i + 1];
                    i++;
                }
                if(args[i].equals("-m")) {
                    bud.setMaxRecords(Integer.parseInt(args[i + 1]));
                    i++;
                }
                if(args[i].equals("-f")) {
                    bud.commands = loadCommands(args[i + 1]);
                }
                if(args[i].equals("-d")) {
                    dataDir = args[i + 1];
                    i++;
                }
            }
        }
        // Created after parsing so -d takes effect; as a daemon thread it cannot keep the JVM
        // alive, which is why run waits on the queue itself.
        BudLightWriter bdw = new BudLightWriter(new File(dataDir), queue);
        Thread t = new Thread(bdw);
        t.setDaemon(true);
        t.start();
        bud.run();
    }

    private static final Logger logger = LoggerFactory.getLogger(BudLightSeedLink.class);

    /**
     * Classpath resource path, resolved through the class loader, so it has no leading slash.
     */
    static final String DEFAULT_PROPS = "edu/sc/seis/cormorant/seismogram/budlight.prop";
}
