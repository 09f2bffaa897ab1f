/*
 * Checks the FFT on a 64-point cosine with a DC offset: magnitudes in every bin, the round trip
 * through ifft, and that neither call alters its input.
 */
package com.evnelor.libskfandble;

import com.evnelor.libskfandble.component.Complex;
import com.evnelor.libskfandble.component.FFT;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The FFT against a known signal: a cosine puts N/2 in its bin and its mirror, and ifft undoes fft. */
public class FftTest {
    @Test
    public void cosineLandsInItsBinAndIfftRestoresTheInput() {
        int n = 64;
        Complex[] x = new Complex[n];
        // Signal 1 + 3·cos(2π·5·i/64): a DC level of 1 and 5 cycles of amplitude 3.
        for (int i = 0; i < n; i++) x[i] = new Complex(3 * Math.cos(2 * Math.PI * 5 * i / n) + 1, 0);
        Complex[] s = FFT.fft(x);
        for (int k = 0; k < n; k++) {
            // Worked values: bin 0 is 64·1 = 64; bins 5 and 59 are each 3·64/2 = 96; all others
            // are 0.
            double expected = k == 0 ? n : (k == 5 || k == n - 5) ? 3 * n / 2.0 : 0;
            assertEquals("bin " + k, expected, s[k].abs(), 1e-9);
        }
        // Exact comparison, so fft must not have written into x.
        assertEquals(3 * Math.cos(2 * Math.PI * 5 * 7 / n) + 1, x[7].re, 0); // input untouched
        Complex[] back = FFT.ifft(s);
        for (int i = 0; i < n; i++) {
            assertEquals(x[i].re, back[i].re, 1e-9);
            assertEquals(0, back[i].im, 1e-9);
        }
        assertEquals(3 * n / 2.0, s[5].abs(), 1e-9); // fft's output untouched by ifft
    }
}
