/*
 * Derives a threshold as the sample mean plus 1.28 standard deviations, about the 90th percentile
 * of a normal distribution.
 */
package org.galvalor.sdk.utils;

import java.util.List;

public class ThresholdCalculator {

    private static ThresholdCalculator instance;

    private ThresholdCalculator() {
    }

    public static ThresholdCalculator getInstance() {
        if (instance == null) {
            synchronized (ThresholdCalculator.class) {
                if (instance == null) {
                    instance = new ThresholdCalculator();
                }
            }
        }
        return instance;
    }

    /**
     * Samples 80, 90 and 100 give mean 90 and a standard deviation of about 8.16, so 90 + 10.45 =
     * 100.45, truncated to 100.
     */
    public static int calculateThreshold(List<Integer> thresholdHistory) {
        int count = thresholdHistory.size();
        float sum = 0f;

        for (Integer i : thresholdHistory) {
            sum += i;
        }

        // An empty list gives 0/0 in float, which is NaN, and the final int cast turns NaN into 0.
        final float avg = sum / count;
        sum = 0f;

        for (Integer i : thresholdHistory) {
            sum += ((i - avg) * (i - avg));
        }
        // Holds the population standard deviation, dividing by n rather than n − 1.
        final double variance = Math.sqrt(sum / thresholdHistory.size());
        float threshold = (float) (avg + 1.28 * variance);

        // The cast truncates toward zero instead of rounding.
        return (int) threshold;
    }
}
