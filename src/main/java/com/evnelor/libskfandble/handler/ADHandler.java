/*
 * Decodes raw AD replies for a RAW sample command, delivered as a hex string. Replies of 20
 * characters or fewer are reported as errors. Longer bulk text is cut into one segment per enabled
 * axis, in X, Y, Z order, at the positions of header matches. Each segment is decoded by
 * ProcessOneBlock and sent to onDataX, onDataY or onDataZ, and onCompleted follows only if every
 * enabled axis decoded. Subclasses override these empty hooks to receive the values.
 */
package com.evnelor.libskfandble.handler;

import android.text.TextUtils;

import com.evnelor.libskfandble.data.B1_SampleData;
import com.evnelor.libskfandble.exception.DataWrongException;
import com.evnelor.libskfandble.handler.base.BaseHandler;
import com.evnelor.libskfandble.handler.run.ProcessOneBlock;
import com.evnelor.libskfandble.util.LogWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AD 原始数据 handler.
 */
public class ADHandler extends BaseHandler {
    private static final String TAG = "ADHandler";

    /**
     * Copied from the command once, at construction. They set how many segments are expected and
     * which callbacks fire.
     */
    boolean isX = false;
    boolean isY = false;
    boolean isZ = false;

    /**
     * The base constructor runs first; a command whose type is not RAW then raises
     * IllegalArgumentException.
     */
    public ADHandler(B1_SampleData sampleData) {
        super(sampleData);
        if (sampleData.getDataType() != B1_SampleData.DataType.RAW) {
            throw new IllegalArgumentException("cmd's dataType must be raw！");
        }
        isX = sampleData.isX;
        isY = sampleData.isY;
        isZ = sampleData.isZ;
    }

    @Override
    public void handle(String content) {
        LogWrapper.e(TAG, "----------------------------------> ad <----------------------------------");
        // Any reply of 20 hex characters (10 bytes) or fewer takes the ack path, which always
        // reports DataWrongException. Nothing is decoded in that case.
        if (content.length() <= 20) {
            LogWrapper.e(TAG, "ack:" + content);
            processAck();
        } else {
            processBulk(content);
        }
    }

    /**
     * ack's handle
     */
    private void processAck() {
        onError(new DataWrongException());
    }

    /**
     * bulk's handle
     */
    private void processBulk(String bulk) {


        //判断需要接受哪个轴向的 数据
        int receiveCount = 0;
        // The count only guards that at least one axis is enabled. That failure is thrown to the
        // caller of handle rather than sent to onError.
        if (isX) receiveCount ++;
        if (isY) receiveCount ++;
        if (isZ) receiveCount ++;
        if (receiveCount == 0) {
            throw new IllegalArgumentException("count must >= 1");
        }
        //分割 数据
        String[] blocks = new String[3]; //至少1个有数据
        // A header is "bba0", 20 characters, then "bba5", 28 hex characters in all. Matches are
        // stored in order, so blocks[1] and blocks[2] mark where the second and third segments
        // start.
        Pattern pBlock = Pattern.compile("bba0.{20}bba5");
        Matcher mBlock = pBlock.matcher(bulk);
        int index = 0;
        while (mBlock.find()) {
            String block = mBlock.group();
            blocks[index] = block;
            index ++;
        }


        // Start of the current axis segment. Each enabled axis advances it by its segment length,
        // so the next segment begins where the previous one ended.
        int loc = 0;
        String block;
        //处理数据
        if (isX) { //x
            int end = 0;
            // The X segment runs from 0 to where the second header starts, or to the end of bulk
            // if there is none. The search begins at loc + 1 so that a second header with the same
            // text as the first is not found at position 0. Example: X and Y enabled and the
            // second header at 100 give X [0,100) and Y [100,end).
            if (!TextUtils.isEmpty(blocks[1])) {
                end = bulk.indexOf(blocks[1], loc + 1);
                if (end == -1) {
                    end = bulk.length();
                }
            } else {
                end = bulk.length();
            }

            block = bulk.substring(loc, end);
            loc += block.length();
            LogWrapper.e(TAG, "X-------> receive bulk:" + block);
            try {
                // Any decoding exception reports DataWrongException and stops. Callbacks for
                // earlier axes have already fired, and onCompleted is skipped.
                float[] xValues = new ProcessOneBlock(block, getBleDevice(), true).call();
                onDataX(xValues);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }

        if (isY) { //y
            int end = 0;
            if (!TextUtils.isEmpty(blocks[isX ? 2 : 1])) {
                // Y ends where the next header starts (the third, or the second when X is off),
                // or at the end of bulk.
                end = bulk.indexOf(blocks[isX ? 2 : 1], loc + 1);
                if (end == -1) {
                    end = bulk.length();
                }
            } else {
                end = bulk.length();
            }

            block = bulk.substring(loc, end);
            loc += block.length();
            LogWrapper.e(TAG, "Y-------> receive bulk:" + block);
            try {
                float[] yValues = new ProcessOneBlock(block, getBleDevice(), true).call();
                onDataY(yValues);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }

        // Z gets everything from loc to the end with no header search; when only Z is enabled,
        // that is the whole bulk.
        if (isZ) { //z
            block = bulk.substring(loc, bulk.length());
            loc += block.length();
            LogWrapper.e(TAG, "Z-------> receive bulk:" + block);
            try {
                float[] zValues = new ProcessOneBlock(block, getBleDevice(), true).call();
                onDataZ(zValues);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }

        // Reached only when every enabled axis was decoded without an exception.
        onCompleted();
    }

    /**
     * Empty hooks for subclasses, one per axis. Each receives the floats decoded from that axis's
     * segment.
     */
    public void onDataX(float[] array) {

    }

    public void onDataY(float[] array) {

    }

    public void onDataZ(float[] array) {

    }


    public void onCompleted() {
        LogWrapper.e(TAG, "----------------------------------> ad end <----------------------------------");
    }
}
