/*
 * The value tables that the settings pages step through: a slider or the EQ dialog's position is
 * an index into one of these ascending tables. Frequencies below 100 Hz carry one decimal and from
 * 100 Hz up are whole, as DataTransformUtil.FreqToNum stores them.
 */
package com.zennobex.dk206_library.Utils;

import java.util.Arrays;

public class TabMainUtil {

    // EQ band frequency, 1/12 octave from 20 Hz to 20 kHz; the output pages' HPF and LPF use it too
    public static final double[] TAB_FREQ = {
            20.0, 21.2, 22.4, 23.8, 25.2, 26.7, 28.3, 30.0, 31.7, 33.6,
            35.6, 37.8, 40.0, 42.4, 44.9, 47.6, 50.4, 53.4, 56.6, 59.9,
            63.5, 67.3, 71.3, 75.5, 80.0, 84.8, 89.8, 95.1, 101, 107,
            113, 120, 127, 135, 143, 151, 160, 170, 180, 190,
            202, 214, 226, 240, 254, 269, 285, 302, 320, 339,
            359, 381, 403, 427, 453, 479, 508, 538, 570, 604,
            640, 678, 718, 761, 806, 854, 905, 959, 1016, 1076,
            1140, 1208, 1280, 1356, 1437, 1522, 1613, 1709, 1810, 1918,
            2032, 2153, 2281, 2416, 2560, 2712, 2874, 3044, 3225, 3417,
            3620, 3836, 4064, 4305, 4561, 4833, 5120, 5424, 5747, 6089,
            6451, 6834, 7241, 7671, 8127, 8611, 9123, 9665, 10240, 10849,
            11494, 12177, 12902, 13669, 14482, 15343, 16255, 17222, 18246, 19331,
            20000
    };

    // EQ band Q, 1/6 octave steps
    public static final double[] TAB_Q = {
            0.40, 0.45, 0.50, 0.56, 0.63, 0.71, 0.80, 0.90, 1.00, 1.12, 1.26,
            1.41, 1.59, 1.78, 2.00, 2.24, 2.52, 2.83, 3.17, 3.56, 4.00, 4.49,
            5.04, 5.66, 6.35, 7.13, 8.00, 8.98, 10.1, 11.3, 12.7, 14.3, 16.0
    };

    // Input high-pass, 1/3 octave; index 0 is shown as OFF
    public static final double[] TAB_HPF_FREQ = {
            20.0, 25.0, 31.5, 40.0, 50.0, 63.0, 80.0, 100, 125, 160,
            200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600,
            2000
    };

    // The part of TAB_HPF_FREQ up to 1000 Hz (its first 18 entries), for the echo and reverb
    // high-pass, which send and read back through it
    public static final double[] TAB_HPF_FREQ_1000 = Arrays.copyOf(TAB_HPF_FREQ, 18);

    // Low-pass, 1/3 octave; the last index is shown as OFF
    public static final double[] TAB_LPF_FREQ = {
            1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000,
            10000, 12500, 16000, 20000
    };

    // Compressor attack in ms
    public static final double[] TAB_ATTACK = {
            0.5, 1, 2, 5, 10, 20, 50, 100, 200
    };

    // Compressor release as a multiple of the attack, shown as "Atkx" + N (DataTransformUtil.ATK_TAB)
    public static final double[] TAB_RELEASE = {
            2, 4, 6, 8, 16, 32
    };

    // Compressor ratio
    public static final double[] TAB_RATIO = {
            1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 20.0
    };
}
