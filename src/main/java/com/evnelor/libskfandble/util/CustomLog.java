/*
 * Appends text lines to a timestamp-named file under external storage through one shared instance.
 * A line is written only while the debug flag is on and the status is above zero. The file is
 * opened on the first write after each close. SaveLog flushes and closes the writer and records a
 * new status: CLOSE_STATUS stops writes, while CHANGE_STATUS lets the next write open a fresh file
 * with the prefix or directory just set. WriteLog and SaveLog are synchronized on the instance, so
 * a write and a close never overlap.
 */
package com.evnelor.libskfandble.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomLog {
    public static int CLOSE_STATUS = 0;
    public static int CHANGE_STATUS = 2;
    public static int OPEN_STATUS = 1;
    private String logdir = "";
    private String preName = "";
    private String filename = "";
    private boolean bDebug = false;
    /**
     * Busy flag shared by WriteLog and SaveLog; a caller that finds it set sleeps one second and
     * checks again. Both methods are synchronized, so its check and set are one step.
     */
    private volatile int lock = 0;

    /**
     * Any status above zero allows writing, so OPEN_STATUS and CHANGE_STATUS both do.
     */
    private int nStatus = OPEN_STATUS;
    private OutputStreamWriter out = null;

    /**
     * File names carry month, day, hour, minute and second, with no year.
     */
    private SimpleDateFormat timeformatter = new SimpleDateFormat("MM_dd_HH_mm_ss");

    /**
     * Message level; WriteInfo writes only when it is 8 or more.
     */
    int lev = 0;


    CustomLog() {
        // Only this default Log directory is ever created.
        logdir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Log";
        File file = new File(logdir);
        if (!file.exists()) {
            file.mkdirs();
        }
        preName = "log";
        // WriteLog replaces this name when it opens a file, and puts the prefix before the
        // timestamp instead of after it.
        filename = logdir + File.separator + timeformatter.format(new Date()) + preName + ".txt";
        nStatus = OPEN_STATUS;
    }

    public void setbDebug(boolean bDebug) {
        this.bDebug = bDebug;
    }

    public boolean IsDebug() {
        return this.bDebug;
    }

    private static class LazyHolder {
        private static final CustomLog DEF_INSTANCE = new CustomLog();
    }

    public static final CustomLog getInstance() {
        return LazyHolder.DEF_INSTANCE;
    }

    public void SetLogPreName(String pName) {
        // The current file is closed first, so the next WriteLog opens one under the new prefix.
        SaveLog(CHANGE_STATUS);
        this.preName = pName;
    }

    public void SetLogDir(String sDir) {
        SaveLog(CHANGE_STATUS);
        // No directory is created here, so it must already exist. Otherwise opening the file
        // fails, the IOException is printed and each line is dropped.
        this.logdir = sDir;
    }

    /**
     * 获得信息提示等级
     */
    public int getLev() {
        return lev;
    }

    public void setLev(int lev) {
        this.lev = lev;
    }

    /**
     * 仅当lev不小于8时输出信息
     */
    public void WriteInfo(String str) {
        if (lev < 8) {
            return;
        }
        // Debug is forced on for this one line even if logging is off, then set back.
        boolean bDebug = getInstance().IsDebug();
        setbDebug(true);
        WriteLog(str);
        setbDebug(bDebug);
    }

    public synchronized void WriteLog(String str) {
        if (!bDebug) {
            return;
        }

        while (lock > 0) {
            System.out.println("write wait " + lock + " Threadid:" + Thread.currentThread().getId());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt is kept and the wait given up.
                Thread.currentThread().interrupt();
                return;
            }
        }
        lock = 1;
        if (nStatus > 0) {
            if (out == null) {
                try {
                    // With prefix "log" the name is "log", then the month-to-second stamp, then
                    // ".txt".
                    filename = logdir + File.separator + preName + timeformatter.format(new Date()) + ".txt";
                    out = new OutputStreamWriter(new FileOutputStream(new File(filename)));
                    System.out.println("filename:" + filename + " Threadid:" + Thread.currentThread().getId());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    // Lines are not flushed here; they reach the file when SaveLog runs or when
                    // the writer's buffer fills.
                    out.write(str + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println("write " + lock + " Threadid:" + Thread.currentThread().getId());
            }
        }

        lock = 0;
    }


    public void CloseLog() {
        Log.i("test", this.getClass().getSimpleName() + " CloseLog");
        SaveLog(CLOSE_STATUS);
    }

    protected synchronized void SaveLog(int nStatus) {
        while (lock > 0) {
            System.out.println("close wait " + lock + " Threadid:" + Thread.currentThread().getId());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt is kept and the wait given up.
                Thread.currentThread().interrupt();
                return;
            }
        }
        lock = 1;
        if (out != null) {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
            System.out.println("close ");
        }
        // CLOSE_STATUS blocks all later writes until another status is set.
        this.nStatus = nStatus;
        lock = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closing here flushes any buffered lines when the instance is collected.
        CloseLog();
    }


    public static String Trace(String traceMsg) {
        // Any frame whose text contains "CustomLog" is dropped, including Trace's own frame.
        StackTraceElement[] stacks = new Throwable().fillInStackTrace().getStackTrace();
        String traceInfo = "Trace:\r\n";
        for (int i = 0; i < stacks.length; i++) {
            String stackInfo = stacks[i].toString();
            if (!stackInfo.contains(CustomLog.class.getSimpleName())) {
                traceInfo += stackInfo + "\r\n";
            }
        }
        Log.i("trace", traceInfo + traceMsg);
        // The returned text omits traceMsg, which goes only to the Android log.
        return traceInfo;
    }

}
