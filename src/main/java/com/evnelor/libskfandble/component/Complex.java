/*
 * Holds one complex value as two doubles; FFT reads and writes the fields directly, and abs uses
 * hypot, so squaring large parts doesn't overflow.
 */
package com.evnelor.libskfandble.component;

/**
 * A complex number; re and im are public so a spectrum bin can be scaled in place.
 */
public class Complex {
    public double re;
    public double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }

    public double abs() {
        return Math.hypot(re, im);
    }
}
