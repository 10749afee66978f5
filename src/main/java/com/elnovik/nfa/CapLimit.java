package com.elnovik.nfa;

/**
 * At most {@code times} impressions in any {@code frequencyInHours} window (the "capLimit" JSON object).
 */
public class CapLimit {
    private int times;
    private double frequencyInHours;

    public CapLimit() {
    }

    public CapLimit(int times, double frequencyInHours) {
        this.times = times;
        this.frequencyInHours = frequencyInHours;
    }

    public int getTimes() {
        return times;
    }

    public double getFrequencyInHours() {
        return frequencyInHours;
    }
}
