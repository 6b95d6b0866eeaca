/*
 * Writes miniSEED data records taken from a DataRecordQueue into hourly files under a data
 * directory, laid out by network, station, year and day of year as formatFile builds. run loops
 * forever, taking each same-channel batch under the queue's lock and passing it to outputToFile. A
 * record starting after its file's known end is appended; otherwise the whole file is reread,
 * merged with the late records, sorted and rewritten. Each file's begin and end times are cached
 * in fileBegin and fileEnd, loaded from disk the first time an existing file is touched. The last
 * open output stream is kept between records and batches. When the queue is over 80% full, late
 * records go to a side ".ooo" file instead, which run merges back once the queue is empty.
 */
package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.fissuresUtil.comparator.DataRecordBeginComparator;
import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.mseed.SeedRecord;
import edu.sc.seis.seisFile.mseed.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BudLightWriter implements Runnable {

    public BudLightWriter(File dataDir) {
        // Makes its own queue, which callers can only reach through getQueue.
        this(dataDir, new DataRecordQueue());
    }

    public BudLightWriter(File dataDir, DataRecordQueue inQueue) {
        this.inQueue = inQueue;
        this.dataDir = dataDir;
        dataDir.mkdirs();
    }

    public void run() {
        mainloop: while(true) {
            try {
                // getWork groups by network, station, channel and location and sorts by start, so
                // each batch is one channel's records in time order, which the append test in
                // outputToFile relies on.
                while(inQueue.getSize() != 0) {
                    // A batch is taken and written under the queue's lock, which the reader
                    // waits for before it ends.
                    synchronized(inQueue) {
                        List<DataRecord> drList = inQueue.getWork();
                        outputToFile(drList);
                    }
                }
                Iterator<String> it = oooFilenames.iterator();
                if(it.hasNext()) {
                    String filename = it.next();
                    // Removed before the fix, so if fixOutOfOrder throws, the error is logged
                    // below and that name is not retried unless another late record adds it again.
                    oooFilenames.remove(filename);
                    // No extra records are needed because fixOutOfOrder itself reads the .ooo
                    // file; restarting mainloop first drains any records queued meanwhile.
                    fixOutOfOrder(filename, EMPTY_LIST);
                    // needs to fix from the beginning, so can't iterate through the
                    // oooFilenames, reset the iterator
                    continue mainloop;
                }
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {}
            } catch(Exception e) {
                // Any exception is logged and the loop goes on with the next batch.
                logger.error("exception", e);
            }
        }
    }

    public DataRecordQueue getQueue() {
        return inQueue;
    }

    public File getDataDir() {
        return dataDir;
    }

    /**
     * A header whose data quality flags equal exactly 16 is written to a parallel file with
     * "nodata" appended to the name; any other value, including 16 combined with other bits, uses
     * the plain name.
     */
    public static String calcFilename(DataHeader head) {
        Btime start = head.getStartBtime();
        String net = head.getNetworkCode().trim();
        String sta = head.getStationIdentifier().trim();
        String loc = head.getLocationIdentifier().trim();
        String chan = head.getChannelIdentifier().trim();
        if(head.getDataQualityFlags() != 16) {
            return formatFile(net, sta, loc, chan, start.year, start.jday, start.hour);
        }
        return formatFile(net, sta, loc, chan, start.year, start.jday, start.hour) + "nodata";
    }

    /**
     * drList must be non-empty because of get(0) and should be in start order. Each record's name
     * is interned so that records for the same file lock the same string object. A record is
     * either appended, diverted to a .ooo file, or triggers a full rewrite that also consumes the
     * rest of the batch.
     */
    protected void outputToFile(List<DataRecord> drList) throws IOException, SeedFormatException {
        DataRecord first = drList.get(0);
        Iterator<DataRecord> it = drList.iterator();
        while(it.hasNext()) {
            count++;
            DataRecord dr = it.next();
            DataHeader head = dr.getHeader();
            String filename = calcFilename(head).intern();
            synchronized(filename) {
                DataOutputStream dos;
                File f = new File(dataDir, filename);
                MicroSecondDate drStart = FissuresConvert.getMicroSecondTime(head.getStartBtime());
                MicroSecondDate drEnd = FissuresConvert.getMicroSecondTime(head.getLastSampleBtime());
                // An existing file not yet in the cache has its begin and end read from disk; a
                // missing file is left uncached so it takes the new-file branch below.
                if(fileBegin.containsKey(filename) || ! f.exists()) {
                    // if the file exists but fileBegin dosn't contain the
                    // filename, we should just run the normal loadBeginEnd
                } else {
                    loadBeginEnd(filename);
                }
                // Uncached here means the file does not exist, including right after fixOutOfOrder
                // deleted it, so the first record starts a new file.
                if(! fileBegin.containsKey(filename)) {
                    // If dos is not null, then we are here because we are
                    // starting a new file, so close the old dos
                    if(lastDOS != null) {
                        lastDOS.close();
                    }
                    // If we are here, then we need to create a new file, in
                    // which case the directories need to be made first
                    f.getParentFile().mkdirs();
                    dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f, true)));
                    dr.write(dos);
                    dos.flush();
                    lastDOS = dos;
                    lastFilename = filename;
                } else if(drStart.after(fileEnd.get(filename))) {
                    // So that we don't open and close the same file for every
                    // block in the input, we have to check to see if the block
                    // matches the last filename, and if it is, see if there
                    // are any open to a file
                    if(filename.equals(lastFilename) && lastDOS != null) {
                        // Reached only when the record starts strictly after the cached end, so a
                        // record starting exactly at the end counts as late; the open stream is
                        // reused when it already points at this file.
                        dos = lastDOS;
                    } else {
                        // if either it no longer matches lastFilename, or there
                        // isn't an open dos, then we are starting on a new file,
                        // so we must close the old one, though if dos is null
                        // this is ok anyway
                        if(lastDOS != null) {
                            lastDOS.close();
                        }
                        // otherwise, make a new dos, appending if necessary
                        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f,
                                                                                                 true)));
                    }
                    dr.write(dos);
                    // AFTER we write the dr, save the dos and filename for
                    // efficency
                    lastDOS = dos;
                    lastFilename = filename;
                } else {
                    // Late record: it starts at or before the cached end, for example a repeat or
                    // a filled gap.
                    logger.warn(count+" "+inQueue.getSize()+" DataRecord not at end of mseed file, reprocess file   "+filename
                            + "  dr=" + drStart + " to " + head.getEndTime() + " < fileBegin="
                            + fileBegin.get(filename) + " fileend=" + fileEnd.get(filename));
                    // if the queue is nearly full, put the dr in the out of
                    // order file instead of rewriting now
                    if(inQueue.getSize() > inQueue.maxQueueSize * 0.8F) {
                        outOfOrderDataRecord(dr, filename, drStart);
                        continue;
                    }
                    // The open stream to this file is closed before fixOutOfOrder deletes and
                    // rewrites it.
                    if(filename.equals(lastFilename) && lastDOS != null) {
                        lastDOS.close();
                        lastDOS = null;
                        lastFilename = "";
                    }
                    // The late record and every remaining record in the batch go to fixOutOfOrder
                    // together. Its recursive outputToFile call computes each record's file anew,
                    // so records for other hours still land in their own files, and this loop ends
                    // since the iterator is drained.
                    List<DataRecord> drFromFileList = new ArrayList<DataRecord>();
                    drFromFileList.add(dr);
                    dr = null;
                    while(it.hasNext()) {
                        drFromFileList.add(it.next());
                    }
                    fixOutOfOrder(filename, drFromFileList);
                }
                // record file beginning
                filenames.add(filename);
                // Begin only moves earlier and end only later, so repeated or rewritten records
                // never shrink the cached range.
                if(! fileBegin.containsKey(filename)
                        || fileBegin.get(filename).after(drStart)) {
                    fileBegin.put(filename, drStart);
                }
                if(! fileEnd.containsKey(filename) || fileEnd.get(filename).before(drEnd)) {
                    fileEnd.put(filename, drEnd);
                }
                // you think we'd have that many open files?
                if(filenames.size() > 500000) {
                    String oldest = filenames.remove();
                    fileBegin.remove(oldest);
                    fileEnd.remove(oldest);
                }
            }
        }
        // Flushed after every batch so written data reaches the file even though the stream stays
        // open.
        if(lastDOS != null) {
            lastDOS.flush();
        }
        // count advances once per record, including recursive rewrites, so this only logs when a
        // batch ends exactly on a multiple of 100; going from 95 to 105 in one batch logs nothing.
        if(count % 100 == 0) {
            Btime start = first.getHeader().getStartBtime();
            logger.debug(count + " " + inQueue.getSize() + "  "
                    + calcFilename(first.getHeader()) + "  " + twoDigit.format(start.min) + ":"
                    + twoDigit.format(start.sec) + "." + fourDigit.format(start.tenthMilli));
        }
    }

    /**
     * Reads records until end of file, keeping only data records; the stream is closed even when
     * parsing fails.
     */
    List<DataRecord> readAllFromFile(File f) throws SeedFormatException, IOException {
        List<DataRecord> out = new ArrayList<DataRecord>();
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        SeedRecord sr;
        try {
            while(true) {
                try {
                    sr = SeedRecord.read(dis);
                } catch(EOFException ee) {
                    break;
                }
                if(sr instanceof DataRecord) {
                    out.add((DataRecord)sr);
                }
            }
        } finally {
            dis.close();
        }
        return out;
    }

    void outOfOrderDataRecord(DataRecord dr, String filename, MicroSecondDate drStart)
            throws IOException {
        logger.warn(count + " DataRecord not at end of mseed file, skipping   " + filename + "  dr="
                + drStart + " < fileend=" + fileEnd.get(filename));
        File oooFile = new File(dataDir, filename + ".ooo");
        DataOutputStream outOfOrder = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(oooFile,
                                                                                                         true)));
        dr.write(outOfOrder);
        outOfOrder.close();
        oooFilenames.add(filename);
    }

    /**
     * The first record's size is used for every later read, so the file must hold equal-sized
     * records in time order, as outputToFile writes them. Begin is the first record's start and
     * end is the last record's last sample. An empty file fails on the first read, outside the
     * loop's catch, so its EOFException propagates.
     */
    void loadBeginEnd(String mseed) throws IOException, SeedFormatException {
        DataInputStream dataInStream = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(dataDir,
                                                                                                                mseed)),
                                                                                   1024));
        try {
            DataRecord first = (DataRecord)SeedRecord.read(dataInStream, 4096);
            DataRecord last = first;
            while(true) {
                try {
                    last = (DataRecord)SeedRecord.read(dataInStream, first.getRecordSize());
                } catch(EOFException e) {
                    MicroSecondDate firstStart = FissuresConvert.getMicroSecondTime(first.getHeader()
                                                                                         .getStartBtime());
                    MicroSecondDate lastEnd = FissuresConvert.getMicroSecondTime(last.getHeader()
                                                                                     .getLastSampleBtime());
                    fileBegin.put(mseed, firstStart);
                    fileEnd.put(mseed, lastEnd);
                    return;
                }
            }
        } finally {
            dataInStream.close();
        }
    }

    /**
     * Merges the file's records, the given extras and any .ooo records, sorts them by start,
     * removes duplicates and overlaps with Utility.cleanDuplicatesOverlaps, and writes them again
     * through outputToFile.
     */
    void fixOutOfOrder(String filename, List<DataRecord> extras) throws SeedFormatException,
            IOException {
        File f = new File(dataDir, filename);
        List<DataRecord> drList = new ArrayList<DataRecord>();
        drList.addAll(readAllFromFile(f));
        drList.addAll(extras);
        // Deleting the file and clearing its cache entries makes the first rewritten record take
        // the new-file branch; each later one then appends because it starts after the previous
        // end.
        f.delete();
        fileBegin.remove(filename);
        fileEnd.remove(filename);
        File oooFile = new File(dataDir, filename + ".ooo");
        if(oooFile.exists()) {
            drList.addAll(readAllFromFile(oooFile));
            oooFile.delete();
        }
        Collections.sort(drList, new DataRecordBeginComparator());
        Utility.cleanDuplicatesOverlaps(drList);
        logger.debug(drList.size() + " recursion on " + filename);
        outputToFile(drList);
    }

    File dataDir;

    DataRecordQueue inQueue;

    LinkedList<String> filenames = new LinkedList<String>();

    /**
     * Names whose .ooo side file waits to be merged; a set, so many late records for one file
     * cause a single rewrite.
     */
    Set<String> oooFilenames = new HashSet<String>();

    HashMap<String, MicroSecondDate> fileBegin = new HashMap<String, MicroSecondDate>();

    HashMap<String, MicroSecondDate> fileEnd = new HashMap<String, MicroSecondDate>();

    private int count = 0;

    /**
     * The one stream kept open across records and calls; it is closed whenever a different file is
     * started or this file is about to be rewritten.
     */
    private DataOutputStream lastDOS = null;

    private String lastFilename = null;

    /**
     * For network XX, station STA, empty location, channel BHZ, day 5 and hour 7 this gives
     * XX/STA/<year>/005/XX.STA..BHZ_<year>_005_07.mseed; an empty location leaves two dots side by
     * side.
     */
    public static String formatFile(String net,
                                     String sta,
                                     String loc,
                                     String chan,
                                     int year,
                                     int jday,
                                     int hour) {
        net = net.trim();
        sta = sta.trim();
        loc = loc.trim();
        chan = chan.trim();
        // directory structure is:
        // top dir of data
        // NET
        // STA
        // YEAR
        // JDAY
        return net + "/" + sta + '/' + year + '/' + threeDigit.format(jday) + '/' + net + "."
                + sta + "." + loc + "." + chan + "_" + year + "_" + threeDigit.format(jday) + "_"
                + twoDigit.format(hour) + ".mseed";
    }

    public static final DecimalFormat twoDigit = new DecimalFormat("00");

    public static final DecimalFormat threeDigit = new DecimalFormat("000");

    public static final DecimalFormat fourDigit = new DecimalFormat("0000");

    /**
     * Immutable empty list passed to fixOutOfOrder when there are no extra records to merge.
     */
    static final List<DataRecord> EMPTY_LIST = Collections.emptyList();

    private static final Logger logger = LoggerFactory.getLogger(BudLightWriter.class);
}
