/*
 * A plain Serializable holder, so a result can be stored whole through ACache.
 */
package com.evnelor.ui.easy;

import java.io.Serializable;

/**
 * Waveform, spectrum and complex spectrum of one slot, as the bulk read returns them.
 */
public class AtlasData implements Serializable {
    public float[] boxing;
    public float[] pinpu;
    public byte[] pinpu_cx;
}
