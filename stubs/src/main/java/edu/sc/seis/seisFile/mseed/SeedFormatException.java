// Replacement written for this project: bytes that are not a SEED record.
package edu.sc.seis.seisFile.mseed;

public class SeedFormatException extends Exception {

    public SeedFormatException(String message) {
        super(message);
    }
}
