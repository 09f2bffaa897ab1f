/*
 * Per-product sampling figures keyed by a signal type byte, from which sample and spectrum
 * spacings follow; types 1 to 3 give the same figures for every product.
 */
package com.evnelor.libskfandble;

import com.evnelor.libskfandble.data.B1_SampleData;

public enum Product {
    SU100A, SU100C, SU100T, ST, SU100P, SKF, SU105P, SU100E;

    private final static float DOWNHZ = 10;

    public float getFrequence(byte type) {
        // For type 0 only SU100A (5000) and SU100T (1000) have a value; other products fall
        // through to 1, as do unknown types.
        if (type == 0) {
            if (this == SU100A) return 5000;
            if (this == SU100T) return 1000;
        } else if (type == 1) {
            return 1000;
        } else if (type == 2) {
            return 1000;
        } else if (type == 3) {
            return 2000;
        }
        return 1;
    }

    public float getLines(byte type) {
        if (type == 0) {
            if (this == SU100A) return 800;
            if (this == SU100T) return 400;
        } else if (type == 1) {
            return 400;
        } else if (type == 2) {
            return 400;
        } else if (type == 3) {
            return 800;
        }
        return 1;
    }

    //产品可以通用的一个下载频率把  10Hz
    public float getDownHz() {
        return DOWNHZ;
    }

    public float getUpHz(byte type) {
        return getFrequence(type);
    }

    /**
     * Example: a frequency of 500 gives 1000 / 500 = 2.
     */
    public float getDelta_Boxing(byte type, float frequency) {
        return 1000 / frequency;
    }

    public float getDelta_Boxing(byte type) {
        // Example: SU100A type 0 gives 1000 / (5000 × 2.56) = 0.078125.
        return 1000 / (getFrequence(type) * 2.56f);
    }

    public float getDelta_Pinpu(byte type, float frequency, int lines) {
        return frequency / lines;
    }

    public float getDelta_Pinpu(byte type) {
        // Example: SU100A type 0 gives 5000 / 800 = 6.25; a product with no type 0 value gives 1 /
        // 1 = 1.
        return getFrequence(type) / getLines(type);
    }

    /**
     * Types 0 and 3 share one unit; any type not matched below gives an empty string.
     */
    public static String getUnitName(byte type) {
        if (type == 0) {
            return "m/s²";
        } else if (type == 1) {
            return "mm/s";
        } else if (type == 2) {
            return "um";
        } else if (type == 3) {
            return "m/s²";
        } else if (type == B1_SampleData.SignalType.TEMPERATURE) {
            return " ℃";
        } else if (type == 8) {
            return " g";
        }
        return "";
    }
}
