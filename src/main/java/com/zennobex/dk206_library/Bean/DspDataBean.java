/*
 * Plain holder pairing an address and a value with a sent flag that starts false.
 */
package com.zennobex.dk206_library.Bean;

public class DspDataBean {
    int address;
    int value;
    boolean sendSuccess = false;
}
