/*
 * Computes descriptive statistics and a band-energy value over one series of float samples held in
 * mList_Float. One of the three prepareData methods must run first. Each one builds a fresh list
 * and the byte array behind it, from chunked device packets, a float list or a float array. Each
 * statistic is computed on its first call and cached in its field. Derived statistics reach the
 * values they need (mean, rms, max and min) through the same lazy checks, so the methods can be
 * called in any order. pdnl reads the list directly on every call and writes its parameters to the
 * shared CustomLog.
 */
package com.evnelor.libskfandble.util;

import android.util.Log;

import com.evnelor.libskfandble.data.BB_BulkHead;
import com.evnelor.libskfandble.data.BB_BulkTrans;
import com.evnelor.libskfandble.data.interfaces.BB;

import java.util.ArrayList;
import java.util.List;

public class CalculateUtil {
    // Float.MAX_VALUE (and Float.MIN_VALUE for the minimum) marks a value that has not been computed yet
    private float maxValue = Float.MAX_VALUE;
    private float minValue = Float.MIN_VALUE;
    private float amplitude = Float.MAX_VALUE;// 幅度
    private float mean = Float.MAX_VALUE;// 平均值
    private float meanAbsDeviation = Float.MAX_VALUE;// 平均绝对偏差
    private float rootMeanSquare = Float.MAX_VALUE;// 均方根值
    private float skewness = Float.MAX_VALUE;// 偏斜度
    private float kurtosis = Float.MAX_VALUE;// 峭度系数
    private float crestFactor = Float.MAX_VALUE;// 波峰因子

    /**
     * Raw bytes behind the current series. For prepareData this is the received payload trimmed to
     * the usable length; for the other two it is four bytes per float, in list order.
     */
    private byte[] mAllBytes;
    /**
     * The series every statistic reads. It is null until a prepareData method runs, so any earlier
     * statistic call throws NullPointerException.
     */
    public ArrayList<Float> mList_Float;

    public byte[] getmAllBytes() {
        return mAllBytes;
    }

    /**
     * 峰-峰值
     */
    public float ffz() {
        // Max and min are found together in one pass and kept, so later calls and fz reuse them.
        if (maxValue == Float.MAX_VALUE || minValue == Float.MIN_VALUE) {
            calculateMaxMin();
        }
        // For samples 0, 2, -4 the range is 2 - (-4) = 6.
        return maxValue - minValue;
    }

    /**
     * 幅值
     */
    public float fz() {
        if (amplitude == Float.MAX_VALUE) {
            if (maxValue == Float.MAX_VALUE || minValue == Float.MIN_VALUE) {
                calculateMaxMin();
            }
            // Half the peak-to-peak range, so the samples 0, 2, -4 give 6 / 2 = 3.
            amplitude = (maxValue - minValue) / 2.0f;
        }
        return amplitude;
    }

    /**
     * 平均值
     */
    public float jz() {
        if (mean == Float.MAX_VALUE) {
            float temSum = 0;
            for (int i = 0; i < this.mList_Float.size(); i++) {
                float f = mList_Float.get(i);
                temSum = temSum + f;
            }
            // An empty list gives 0f / 0, which is NaN, and that NaN is then cached. The leading
            // 0.0f that prepareData inserts is counted here and in every other statistic.
            mean = temSum / this.mList_Float.size();
        }
        return mean;
    }

    /**
     * 平均绝对偏差
     */
    public float jz_abs() {
        if (meanAbsDeviation == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                // jz is called only for its side effect of setting the mean field; its return
                // value is not needed.
                jz();
            }
            float temSum = 0;
            for (int i = 0; i < this.mList_Float.size(); i++) {
                float f = mList_Float.get(i);
                temSum = temSum + (Math.abs(f - mean));
            }
            // For samples 1 and 3 the mean is 2, both deviations are 1, and the result is 1.
            meanAbsDeviation = temSum / this.mList_Float.size();
        }
        return meanAbsDeviation;
    }

    /**
     * 均方根值
     */
    public float rms() {
        if (rootMeanSquare == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                jz();
            }
            float temSum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                float f = mList_Float.get(i);
                temSum = temSum + ((f - mean) * (f - mean));
            }
            // Deviations are measured from the mean, so this is the population standard deviation:
            // for 1 and 3 the result is sqrt((1 + 1) / 2) = 1.
            rootMeanSquare = (float) Math.sqrt((double) temSum / mList_Float.size());
        }
        return rootMeanSquare;
    }

    /**
     * 偏斜度
     */
    public float pd() {
        if (skewness == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                jz();
            }
            if (rootMeanSquare == Float.MAX_VALUE) {
                rms();
            }
            float temSum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                float f = mList_Float.get(i);
                temSum += (f - mean) * (f - mean) * (f - mean);
            }
            // The third central moment divided by the cube of rms. A constant series has rms 0, so
            // this gives 0/0 = NaN.
            skewness = (temSum / mList_Float.size()) / ((float) Math.pow(rootMeanSquare, 3));
        }
        return skewness;
    }

    /**
     * 峰态系数ku
     */

    public float qd() {
        if (kurtosis == Float.MAX_VALUE) {
            if (mean == Float.MAX_VALUE) {
                jz();
            }
            if (rootMeanSquare == Float.MAX_VALUE) {
                rms();
            }
            float temSum = 0;
            for (int i = 0; i < mList_Float.size(); i++) {
                float f = mList_Float.get(i);
                temSum += (f - mean) * (f - mean) * (f - mean) * (f - mean);
            }
            // The fourth central moment over rms to the fourth power; for 1 and 3 both are 1,
            // giving 1.
            kurtosis = (temSum / mList_Float.size()) / ((float) Math.pow(rootMeanSquare, 4));
        }
        return kurtosis;
    }

    /**
     * 波峰因子
     */
    public float cf() {
        if (crestFactor == Float.MAX_VALUE) {
            if (amplitude == Float.MAX_VALUE) {
                fz();
            }
            if (rootMeanSquare == Float.MAX_VALUE) {
                rms();
            }
            // Half-range over rms: for 1 and 3, amplitude (3 - 1) / 2 = 1 and rms 1 give 1.
            crestFactor = amplitude / rootMeanSquare;
        }
        return crestFactor;
    }


    /**
     * 频带能量
     */
    public float pdnl(float start, float end, float delta) {
        Log.i("test", this.getClass().getSimpleName() + "<-----------------频带能量");

        // Indices are truncated quotients: start 10, end 50 and delta 2.5 give index0 4 and indexK
        // 20.
        int index0 = (int) (start / delta);
        int indexK = (int) (end / delta);
        String s = this.getClass().getSimpleName() + "频带参数  start " + start
                + " end " + end
                + " delta " + delta
                + " index0 " + index0
                + " indexK " + indexK
                + " mList_Float size " + mList_Float.size();
        Log.i("test", s);
        // The log's debug flag is saved and forced on so these parameters are written even when
        // logging is off. It is restored on both return paths.
        boolean bDebug = CustomLog.getInstance().IsDebug();
        CustomLog.getInstance().setbDebug(true);
        CustomLog.getInstance().WriteLog(s);
        float bandEnergy = 0;
        // If either index is past the end of the list, no energy is computed and 0 is returned.
        if (index0 < mList_Float.size() && indexK < mList_Float.size()) {
            float f0 = mList_Float.get(index0);
            float fk = mList_Float.get(indexK);
            float sum = 0;
            for (int i = index0 + 1; i < indexK; i++) {
                float f = mList_Float.get(i);
                sum += f * f;
            }
            // The two edge entries count half their square and the inner ones count fully. With
            // index0 4 and indexK 20 this sums entries 5 to 19 plus half of entries 4 and 20. When
            // index0 equals indexK the result is |f0|.
            bandEnergy = (float) Math.sqrt(f0 * f0 / 2 + fk * fk / 2 + sum);
        } else {
            Log.d("test", "caiji didn't cover this freq!");
            CustomLog.getInstance().setbDebug(bDebug);
            return 0;
        }
        Log.i("test", this.getClass().getSimpleName() + "----------------->频带能量");
        CustomLog.getInstance().setbDebug(bDebug);
        return bandEnergy;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list; with a single element, both max and min
     * are that element.
     */
    private void calculateMaxMin() {
        maxValue = mList_Float.get(0);
        minValue = mList_Float.get(0);
        for (int i = 1; i < mList_Float.size(); i++) {
            float f = mList_Float.get(i);
            if (f > maxValue) {
                maxValue = f;
            }
            if (f < minValue) {
                minValue = f;
            }
        }
    }

    public void prepareData(List<BB> datas) {
        mList_Float = new ArrayList<Float>();
        // The first packet must be a BB_BulkHead whose declared bulk size sets the expected byte
        // count. Every later packet must be a BB_BulkTrans, or the casts throw ClassCastException.
        int len = ByteUtil.bytes2int(((BB_BulkHead) datas.get(0)).getBulkSize());
        long received = 0;
        for (int i = 1; i < datas.size(); i++) {
            received += ((BB_BulkTrans) datas.get(i)).getData().length;
        }
        // The usable length is the smaller of the declared and received byte counts, and never
        // negative. Declared 10 with 12 received gives 10; declared 20 with 12 received gives 12.
        // received is a long, so summing chunk lengths cannot overflow before the clamp.
        len = (int) Math.max(0L, Math.min((long) len, received));
        byte[] retAllBytes = new byte[len];
        int totalIndex = 0;
        for (int i = 1; i < datas.size(); i++) {
            BB_BulkTrans bulkTrans = (BB_BulkTrans) datas.get(i);
            byte[] tempBytes = bulkTrans.getData();
            // Each chunk is copied only up to the remaining room, so surplus bytes are dropped and
            // the loop stops once the array is full.
            int count = Math.min(tempBytes.length, len - totalIndex);
            if (count <= 0) {
                break;
            }
            System.arraycopy(tempBytes, 0, retAllBytes, totalIndex, count);
            totalIndex += count;
        }
        // Index 0 holds a 0.0f placeholder, so decoded sample k sits at index k + 1. prepareData2
        // and prepareData3 add no such entry.
        mList_Float.add(0.0f);
        // Floats are decoded four bytes at a time and 1 to 3 trailing bytes are ignored, so len 10
        // gives two floats and a list of size 3.
        for (int i = 0; i <= len - 4; ) {
            byte[] floatBytes = new byte[4];
            System.arraycopy(retAllBytes, i, floatBytes, 0, floatBytes.length);
            float f = ByteUtil.bytes2float(floatBytes);
            mList_Float.add(f);
            i = i + 4;
        }
        // Unlike the float list, these bytes still include any trailing bytes that did not form a
        // whole float.
        mAllBytes = retAllBytes;
    }

    public void prepareData2(List<Float> fs) {
        mList_Float = new ArrayList<Float>();
        byte[] retAllBytes = new byte[fs.size() * 4];
        // The array is stored before it is filled; the loop writes into that same array.
        mAllBytes = retAllBytes;
        int totalIndex = 0;
        for (int i = 0; i < fs.size(); i++) {
            Float f = fs.get(i);
            byte[] tempBytes = ByteUtil.float2bytes(f);
            // Each value takes four bytes at offset 4 * i.
            System.arraycopy(tempBytes, 0, retAllBytes, totalIndex, 4);
            totalIndex += 4;
            mList_Float.add(f);
        }
    }

    public void prepareData3(float[] datas) {
        mList_Float = new ArrayList<Float>();
        byte[] retAllBytes = new byte[datas.length * 4];
        mAllBytes = retAllBytes;
        int totalIndex = 0;
        for (int i = 0; i < datas.length; i++) {
            float f = datas[i];
            byte[] tempBytes = ByteUtil.float2bytes(f);
            System.arraycopy(tempBytes, 0, retAllBytes, totalIndex, 4);
            totalIndex += 4;
            mList_Float.add(f);
        }
    }


    public static void main(String[] args) {
    }
}
