/*
 * Iterative Cooley-Tukey: transform copies the input into bit-reversed positions, then merges
 * butterflies of size 2, 4, ... up to n on that copy. fft and ifft differ only in the sign of the
 * twiddle angle and in ifft's 1/N scaling.
 */
package com.evnelor.libskfandble.component;

/**
 * Radix-2 FFT over a power-of-two number of points. Both directions return new arrays of new
 * Complex values and leave their input untouched; fft is unnormalised, ifft scales by 1/N.
 */
public class FFT {
    public static Complex[] fft(Complex[] x) {
        return transform(x, -1);
    }

    public static Complex[] ifft(Complex[] x) {
        Complex[] y = transform(x, 1);
        for (Complex c : y) {
            c.re /= x.length;
            c.im /= x.length;
        }
        return y;
    }

    private static Complex[] transform(Complex[] x, int sign) {
        int n = x.length;
        // A bit count of 1 means a power of two; an empty array (bit count 0) is refused too.
        if (Integer.bitCount(n) != 1) throw new IllegalArgumentException("length must be a power of 2: " + n);
        int bits = Integer.numberOfTrailingZeros(n);
        Complex[] a = new Complex[n];
        for (int i = 0; i < n; i++) {
            // Reverses the low bits of i: for n = 8 (bits 3), i = 1 (001) goes to 4 (100) and i =
            // 3 (011) goes to 6 (110); bits 0 would shift by 32, which Java masks to 0, hence the
            // special case.
            int j = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
            a[j] = new Complex(x[i].re, x[i].im);
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = sign * 2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    // The twiddle is e^(sign·2πik/len), with sign −1 for the forward transform.
                    double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
                    Complex u = a[i + k], v = a[i + k + len / 2];
                    double vr = v.re * wr - v.im * wi, vi = v.re * wi + v.im * wr;
                    // Each butterfly stores new Complex objects, so no value is shared with the
                    // caller's array.
                    a[i + k] = new Complex(u.re + vr, u.im + vi);
                    a[i + k + len / 2] = new Complex(u.re - vr, u.im - vi);
                }
            }
        }
        return a;
    }
}
