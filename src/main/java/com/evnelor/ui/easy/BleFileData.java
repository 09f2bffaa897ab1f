/*
 * A plain mutable holder for one slot. The -1 default tells an unread value apart from one that
 * was read, and both paths stay null until they are set.
 */
package com.evnelor.ui.easy;

/**
 * One saved point slot: its value (-1 while none was read) and its .bin/.dat file paths.
 */
public class BleFileData {
    private double mathValue = -1;
    private String filePathBin;
    private String filePathDat;

    public double getMathValue() {
        return mathValue;
    }

    public void setMathValue(double mathValue) {
        this.mathValue = mathValue;
    }

    public String getFilePathBin() {
        return filePathBin;
    }

    public void setFilePathBin(String filePathBin) {
        this.filePathBin = filePathBin;
    }

    public String getFilePathDat() {
        return filePathDat;
    }

    public void setFilePathDat(String filePathDat) {
        this.filePathDat = filePathDat;
    }
}
