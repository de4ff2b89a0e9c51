package com.dalvenia.lib.utils;

/**
 * Curves for charts.
 */
public final class Curves {

    private Curves() {
    }

    /**
     * The normal (Gauss) density at x for the given mean and standard deviation.
     */
    public static double value(double x, double mean, double dev) {
        return Math.exp(-(x - mean) * (x - mean) / (2 * dev * dev)) / (dev * Math.sqrt(2 * Math.PI));
    }
}
