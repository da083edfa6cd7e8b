/*
 * Turns EQ and delay numbers into display strings that drop decimals as values grow: frequency and
 * plain numbers keep one decimal below 100, Q keeps two below 10 and one below 100, delay keeps
 * one below 50 ms, and gain always keeps one.
 */
package com.zennobex.dk206m_zennobex.Utils;

public class TextFormatUtil {
    public static String freqFormat(double freq) {
        // The (int) cast truncates rather than rounds, so 150.9 shows as "150Hz".
        return (freq < 100) ? String.format("%.1fHz", freq) : String.format("%dHz", (int) freq);
    }

    public static String qFormat(double q) {
        if (q < 10) {
            return String.format("%.2f", q);
        } else if (q < 100) {
            return String.format("%.1f", q);
        } else {
            return String.format("%d", (int) q);
        }
    }

    public static String gainFormat(double gain) {
        return String.format("%.1fdb", gain);
    }

    public static String numFormat(double num) {
        return (num < 100) ? String.format("%.1f", num) : String.format("%d", (int) num);
    }

    public static String delayFormatMs(double delay) {
        return (delay >= 50) ? String.format("%dms", (int) delay) : String.format("%.1fms", delay);
    }
}
