// Replacement written for this project: a SeedLink 3 client over TCP.
package edu.sc.seis.seisFile.seedlink;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects at once to the system properties seedlink.host (localhost) and seedlink.port (18000).
 */
public class SeedlinkReader {

    public SeedlinkReader() throws UnknownHostException, IOException {
        connect();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Sends the command and reads its answer; SeedlinkException when that is ERROR. */
    public void sendCmd(String cmd) throws IOException, SeedlinkException {
        send(cmd);
        sent.add(cmd);
    }

    /** Sends END; packets follow. */
    public void endHandshake() throws IOException {
        write("END");
    }

    /** True when bytes are waiting, or when the server has closed, which next() then reports. */
    public boolean available() throws IOException {
        if(in.available() > 0) {
            return true;
        }
        socket.setSoTimeout(1);
        try {
            in.mark(1);
            in.read();
            in.reset();
            return true;
        } catch(SocketTimeoutException e) {
            return false;
        } finally {
            socket.setSoTimeout(0);
        }
    }

    /** Blocks for the next packet; EOFException when the server closes the connection. */
    public SeedlinkPacket next() throws IOException, SeedlinkException {
        byte[] bytes = new byte[SeedlinkPacket.SIZE];
        in.readFully(bytes);
        if(bytes[0] != 'S' || bytes[1] != 'L') {
            throw new SeedlinkException("Not a SeedLink packet: "
                    + new String(bytes, 0, 8, StandardCharsets.US_ASCII));
        }
        return new SeedlinkPacket(bytes);
    }

    public boolean isConnected() {
        return ! socket.isClosed() && socket.isConnected();
    }

    public void close() {
        try {
            socket.close();
        } catch(IOException e) {
            logger.debug("close", e);
        }
    }

    /** Opens a new connection and replays the commands sent so far, then END. */
    public void reconnect() throws IOException, SeedlinkException {
        close();
        connect();
        for(String cmd : sent) {
            send(cmd);
        }
        endHandshake();
    }

    void connect() throws IOException {
        String host = System.getProperty("seedlink.host", "localhost");
        int port = Integer.getInteger("seedlink.port", 18000);
        socket = new Socket(host, port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    void send(String cmd) throws IOException, SeedlinkException {
        write(cmd);
        String answer = readLine();
        // HELLO answers with two lines
        if(cmd.trim().toUpperCase().startsWith("HELLO")) {
            answer = readLine();
        }
        if(answer.startsWith("ERROR")) {
            throw new SeedlinkException("Server answered " + answer + " to '" + cmd + "'");
        }
    }

    void write(String cmd) throws IOException {
        if(verbose) {
            logger.info("send: " + cmd);
        }
        out.write((cmd + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while((c = in.read()) != '\n') {
            if(c == -1) {
                throw new EOFException("Connection closed");
            }
            if(c != '\r') {
                line.append((char)c);
            }
        }
        return line.toString();
    }

    private Socket socket;

    private DataInputStream in;

    private OutputStream out;

    private boolean verbose = false;

    private List<String> sent = new ArrayList<String>();

    private static final Logger logger = LoggerFactory.getLogger(SeedlinkReader.class);
}
