package edu.sc.seis.cormorant.seismogram;

import static org.junit.Assert.assertArrayEquals;

import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import stubs.SeedlinkServer;

/**
 * Test helper: 512-byte miniSEED records of 100 samples at 1 sps on 2010 day 5, and a SeedLink
 * stand-in serving them.
 */
class Records {

    /** nslc as "XX.ABC.00.BHZ" (an empty location is blank), start as the second of the day. */
    static DataRecord make(String nslc, int second, int qualityFlags) throws Exception {
        String[] c = nslc.split("\\.", -1);
        ByteBuffer b = ByteBuffer.allocate(512);
        b.put(String.format("000001D %-5s%-2s%-3s%-2s", c[1], c[2], c[3], c[0]).getBytes(StandardCharsets.US_ASCII));
        b.putShort((short)2010).putShort((short)5).put((byte)(second / 3600)).put((byte)(second / 60 % 60));
        b.put((byte)(second % 60)).put((byte)0).putShort((short)0);
        b.putShort((short)100).putShort((short)1).putShort((short)1).put((byte)0).put((byte)0);
        b.put((byte)qualityFlags).put((byte)1).putInt(0).putShort((short)64).putShort((short)48);
        b.putShort((short)1000).putShort((short)0).put((byte)3).put((byte)1).put((byte)9).put((byte)0);
        b.position(64);
        for(int i = 0; i < 100; i++) {
            b.putInt(second + i);
        }
        return (DataRecord)SeedRecord.read(new DataInputStream(new ByteArrayInputStream(b.array())));
    }

    static DataRecord make(String nslc, int second) throws Exception {
        return make(nslc, second, 0);
    }

    static byte[] bytes(DataRecord... records) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(DataRecord dr : records) {
            dr.write(new DataOutputStream(out));
        }
        return out.toByteArray();
    }

    /** The file holds exactly these records' bytes. */
    static void assertFile(File f, DataRecord... expected) throws IOException {
        assertArrayEquals(bytes(expected), Files.readAllBytes(f.toPath()));
    }

    /** Starts the stand-in on a free port serving these records and points seedlink.port at it. */
    static void serve(File dir, DataRecord... records) throws Exception {
        File f = File.createTempFile("serve", ".mseed", dir);
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes(records));
        out.close();
        SeedlinkServer server = new SeedlinkServer(0, f.getPath());
        System.setProperty("seedlink.port", "" + server.getPort());
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
    }
}
