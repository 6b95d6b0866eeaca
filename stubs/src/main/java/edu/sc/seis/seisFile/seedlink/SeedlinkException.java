// Replacement written for this project: a SeedLink server refused a command or sent no packet.
package edu.sc.seis.seisFile.seedlink;

public class SeedlinkException extends Exception {

    public SeedlinkException(String message) {
        super(message);
    }
}
