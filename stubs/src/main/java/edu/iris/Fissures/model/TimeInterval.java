// Replacement written for this project: a length of time in a unit.
package edu.iris.Fissures.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeInterval {

    public TimeInterval(double value, UnitImpl unit) {
        this.value = value;
        this.unit = unit;
    }

    long getMicroSeconds() {
        return Math.round(value * unit.microSeconds);
    }

    public String toString() {
        return value + " " + unit;
    }

    final double value;

    final UnitImpl unit;

    private static final Logger logger = LoggerFactory.getLogger(TimeInterval.class);
}
