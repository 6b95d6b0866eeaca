// Replacement written for this project: the time units that TimeInterval takes.
package edu.iris.Fissures.model;

public enum UnitImpl {
    MINUTE(60000000L);

    UnitImpl(long microSeconds) {
        this.microSeconds = microSeconds;
    }

    final long microSeconds;
}
