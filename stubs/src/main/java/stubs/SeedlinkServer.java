// Stand-in SeedLink 3 server written for this project, to run and test the program against:
// it serves the 512-byte miniSEED records of the files it is given, and nothing else.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: java -cp budlight.jar stubs.SeedlinkServer PORT FILE... Each client gets its own thread.
 * After END it sends every record that matches one of the client's STATION selections, numbered
 * from 0 in the order of the files, then holds the connection open until the client leaves.
 */
public class SeedlinkServer implements Runnable {

    public SeedlinkServer(int port, String... files) throws IOException {
        for(String file : files) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                while(true) {
                    byte[] record = new byte[RECORD_SIZE];
                    in.readFully(record);
                    records.add(record);
                }
            } catch(EOFException e) {
                in.close();
            }
        }
        server = new ServerSocket(port);
        logger.info("Serving " + records.size() + " records on port " + getPort());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        while(true) {
            try {
                final Socket client = server.accept();
                new Thread(new Runnable() {

                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch(IOException e) {
                logger.error("accept", e);
                return;
            }
        }
    }

    void serve(Socket client) {
        // each selection is station, network, then its SELECT patterns
        List<List<String>> selections = new ArrayList<List<String>>();
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String line;
            while((line = readLine(in)) != null) {
                List<String> words = Arrays.asList(line.trim().split("\\s+"));
                String cmd = words.get(0).toUpperCase();
                List<String> current = selections.isEmpty() ? null : selections.get(selections.size() - 1);
                String answer = "OK";
                if(cmd.isEmpty()) {
                    continue;
                } else if(cmd.equals("BYE")) {
                    break;
                } else if(cmd.equals("END")) {
                    // Unlike a SeedLink server, which keeps streaming new records after END, this
                    // sends the loaded records once, numbered from 0 across all stations rather
                    // than per station, and then only waits for further commands.
                    sendPackets(selections, out);
                    continue;
                } else if(cmd.equals("HELLO")) {
                    answer = "SeedLink v3.1 stand-in\r\nstubs";
                } else if(cmd.equals("STATION") && words.size() > 1) {
                    selections.add(new ArrayList<String>(Arrays.asList(words.get(1),
                                                                       words.size() > 2 ? words.get(2) : "*")));
                } else if(cmd.equals("SELECT") && current != null) {
                    current.addAll(words.subList(1, words.size()));
                } else if(! cmd.equals("DATA")) {
                    answer = "ERROR";
                }
                out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            client.close();
        } catch(IOException e) {
            logger.info("client gone: " + e);
        }
    }

    void sendPackets(List<List<String>> selections, OutputStream out) throws IOException {
        int seq = 0;
        for(byte[] record : records) {
            for(List<String> selection : selections) {
                if(matches(selection, record)) {
                    out.write(String.format("SL%06X", seq++).getBytes(StandardCharsets.US_ASCII));
                    out.write(record);
                    break;
                }
            }
        }
        out.flush();
        logger.info("Sent " + seq + " packets");
    }

    static boolean matches(List<String> selection, byte[] record) {
        String locChan = new String(record, 13, 5, StandardCharsets.US_ASCII);
        if(! like(selection.get(0), new String(record, 8, 5, StandardCharsets.US_ASCII).trim())
                || ! like(selection.get(1), new String(record, 18, 2, StandardCharsets.US_ASCII).trim())) {
            return false;
        }
        if(selection.size() == 2) {
            return true;
        }
        for(String pattern : selection.subList(2, selection.size())) {
            // [LL]CCC.T: the type is left aside, and no location means any
            pattern = pattern.split("\\.")[0];
            if(like(pattern, pattern.length() == 3 ? locChan.substring(2) : locChan)) {
                return true;
            }
        }
        return false;
    }

    /** '*' matches any run of characters, '?' any one. */
    static boolean like(String pattern, String s) {
        return s.matches(pattern.replace("?", ".").replace("*", ".*"));
    }

    /** A line ended by CR or LF, or null when the client has gone. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while((c = in.read()) != '\r' && c != '\n') {
            if(c == -1) {
                return null;
            }
            line.append((char)c);
        }
        return line.toString();
    }

    public static void main(String[] args) throws IOException {
        PropertyConfigurator.configure(SeedlinkServer.class.getClassLoader()
                .getResource("edu/sc/seis/cormorant/seismogram/budlight.prop"));
        new SeedlinkServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).run();
    }

    static final int RECORD_SIZE = 512;

    List<byte[]> records = new ArrayList<byte[]>();

    ServerSocket server;

    private static final Logger logger = LoggerFactory.getLogger(SeedlinkServer.class);
}
