/*
 * Reads saved measurement files back from one channel directory, finding them by the
 * underscore-separated fields of their names: field 1 is the point name, field 2 a signal number
 * or, in the layout read by the three-argument loadSavedPointInfo, the device name, field 3 the
 * device name, and the last field before the extension a value with two implied decimals. Each
 * method lists the directory through FileUtils.getFiles, filters names, and takes element 0 of
 * FileUtils.listFileSortByModifyTime as the newest match. The array overload collects .bin and
 * .dat files per signal number into one BleFileData per slot.
 */
package com.evnelor.libskfandble.util;

import android.text.TextUtils;
import android.util.Log;

import com.evnelor.ui.easy.BleFileData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BleFileUtils {
    /**********获取该设备最近存储文件中的点名***********/
    public static String getLastPointName(String channel_path, String devName) {
        List<File> files_all = FileUtils.getFiles(channel_path, new ArrayList<File>());

        // A null listing ends the lookup at once; an empty listing falls through to the no-match
        // branch and also returns null.
        if (files_all == null) return null;

        List<File> fileList_devName = new ArrayList<>();
        for (int i = 0; i < files_all.size(); i++) {
            String fName = files_all.get(i).getName();
            // ".bin" is matched anywhere in the name, not only as the extension.
            if (fName.contains(".bin")) {//只看.bin文件
                String[] fNameSplit = fName.split("_");
                // ST files name the device at index 2 (no signal number), as the 3-argument loadSavedPointInfo reads them
                if (fNameSplit != null && fNameSplit.length > 3 && (fNameSplit[3].equals(devName) || fNameSplit[2].equals(devName))) {//匹配设备名称
                    fileList_devName.add(files_all.get(i));
                }
            }
        }

        if (fileList_devName.size() > 0) {
            String latest_sig_filePath = FileUtils.listFileSortByModifyTime(fileList_devName).get(0).getName();
            String[] latest_sig_filePath_split = latest_sig_filePath.split("_");
            // Field 1 of the newest file is the point name, e.g. "A_P7_3_DEV_1234.bin" gives "P7".
            Log.i("test", " get last pointname " + latest_sig_filePath_split[1]);
            return latest_sig_filePath_split[1];
        } else {
            Log.i("test", " no saved point ");
            return null;
        }
    }

    /*****************加载点的所有信息，取最新***********/
    public static BleFileData[] loadSavedPointInfo(String channel_path, int num, String point, String devName) {
        // Slot i holds the newest data for signal number i; slots with no matching file stay null,
        // so a null point returns num nulls rather than null.
        BleFileData[] list = new BleFileData[num];
        List<File> files_all = FileUtils.getFiles(channel_path, new ArrayList<File>());

        // Only a null listing returns null; every other path returns the array.
        if (files_all == null) return null;

        List<File> fileList_dat = new ArrayList<>();
        List<File> fileList = new ArrayList<>();//存放所有的.bin
        for (int i = 0; i < files_all.size(); i++) {
            String fName = files_all.get(i).getName();
            // A name containing both ".dat" and ".bin" is treated as .dat only, because the .dat
            // test runs first.
            if (fName.contains(".dat")) {//数据文件
                fileList_dat.add(files_all.get(i));
            } else if (fName.contains(".bin")) {
                fileList.add(files_all.get(i));
            }
        }

        // Per-signal buckets indexed by the number parsed from field 2; they are raw List arrays
        // because Java cannot create generic arrays directly.
        List<File>[] fileList_dat_sigNumber = new List[num];
        List<File>[] fileList_bin_sigNumber = new List[num];

        for (int i = 0; i < num; i++) {
            fileList_dat_sigNumber[i] = new ArrayList<>();
            fileList_bin_sigNumber[i] = new ArrayList<>();
        }

        List<File> fileList_point_bin = new ArrayList<>();
        // Without a point name no file is collected, so both passes below leave every slot null.
        if (point != null) {//匹配信号名称
            fileList_point_bin = new ArrayList<>();
            if (fileList.size() > 0) {//对.bin文件，匹配设备名称和点名
                for (int i = 0; i < fileList.size(); i++) {
                    String fName = fileList.get(i).getName();
                    String[] fNameSplit = fName.split("_");
                    Log.i("test", "value get pointname " + (fNameSplit.length > 1 ? fNameSplit[1] : fName));
                    // Here the device name must be field 3, unlike the three-argument overload,
                    // which reads it from field 2.
                    if (fNameSplit != null && fNameSplit.length > 3 && !TextUtils.isEmpty(fNameSplit[3]) && fNameSplit[3].equals(devName)) {
                        if (fNameSplit[1].equals(point)) {
                            fileList_point_bin.add(fileList.get(i));
                        }
                    }
                }
            }
        }

        if (fileList_point_bin.size() > 0) {
            for (int i = 0; i < fileList_point_bin.size(); i++) {
                String fName = fileList_point_bin.get(i).getName();
                String[] fNameSplit = fName.split("_");
                // Field 2 must parse as an integer from 0 to num - 1; any other value throws out
                // of this method, since these lines sit outside any try.
                int sigNumber = Integer.parseInt(fNameSplit[2]);//第几个点
                fileList_bin_sigNumber[sigNumber].add(fileList_point_bin.get(i));//第几个点
            }

            for (int i = 0; i < num; i++) {//遍历所有点
                if (fileList_bin_sigNumber[i].size() > 0) {//找到一个点内所有文件，取最新
                    // The newest .bin file of this signal supplies both the value and the .bin
                    // path.
                    String latest_sig_filePath = FileUtils.listFileSortByModifyTime(fileList_bin_sigNumber[i]).get(0).getName();
                    // The value field lies between the last '_' and the last '.':
                    // "A_P7_2_DEV_12345.bin" gives "12345", and inserting '.' two places from the
                    // end gives "123.45"; the field needs at least two characters for that insert.
                    String mathValue = latest_sig_filePath.substring(latest_sig_filePath.lastIndexOf("_") + 1, latest_sig_filePath.lastIndexOf("."));
                    StringBuilder stringBuilder1 = new StringBuilder(mathValue);//123455形式
                    stringBuilder1.insert(mathValue.length() - 2, '.');

                    String filePath = channel_path + "/" + latest_sig_filePath;//全路径名

                    // If the composed path does not exist, the slot stays null and only a log line
                    // records it.
                    if (new File(filePath).exists()) {//文件是否存在
                        try {
                            BleFileData bleFileData = new BleFileData();//新建文件对象
                            // A non-numeric value field makes Double.valueOf throw; the catch logs
                            // it and the slot stays null, because list[i] is assigned only after
                            // both setters.
                            bleFileData.setMathValue(Double.valueOf(stringBuilder1.toString()));
                            bleFileData.setFilePathBin(filePath);//取出幅值和文件路径
                            list[i] = bleFileData;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("test", "No available saved " + "value" + " array files for " + point + " at " + filePath);
                        }
                    } else {
                        Log.i("test", "Not found saved " + "value" + " array files for " + point + " at " + filePath);
                    }
                }
            }
        }

        // The .dat pass runs after the .bin pass so it can attach its path to entries that already
        // hold a value.
        List<File> fileList_point_dat = new ArrayList<>();
        if (point != null) {//匹配信号名称
            fileList_point_dat = new ArrayList<>();
            if (fileList_dat.size() > 0) {//对.dat文件，匹配设备名称和点名
                for (int i = 0; i < fileList_dat.size(); i++) {
                    String fName = fileList_dat.get(i).getName();
                    String[] fNameSplit = fName.split("_");
                    Log.i("test", "bulk get pointname " + (fNameSplit.length > 1 ? fNameSplit[1] : fName));
                    if (fNameSplit != null && fNameSplit.length > 3 && !TextUtils.isEmpty(fNameSplit[3]) && fNameSplit[3].equals(devName)) {//只看自己名称的文件
                        if (fNameSplit[1].equals(point)) {
                            fileList_point_dat.add(fileList_dat.get(i));
                        }
                    }
                }
            }
        }

        if (fileList_point_dat.size() > 0) {
            for (int i = 0; i < fileList_point_dat.size(); i++) {
                String fName = fileList_point_dat.get(i).getName();
                String[] fNameSplit = fName.split("_");
                // Same rule as the .bin pass: field 2 must be an integer from 0 to num - 1.
                int sigNumber = Integer.parseInt(fNameSplit[2]);//第几个点
                fileList_dat_sigNumber[sigNumber].add(fileList_point_dat.get(i));//第几个点
            }

            for (int i = 0; i < num; i++) {//遍历所有点
                if (fileList_dat_sigNumber[i].size() > 0) {//找到所有文件，根据时间排序
                    // The whole sorted list is logged before element 0 is taken as the newest.
                    List<File> fs = FileUtils.listFileSortByModifyTime(fileList_dat_sigNumber[i]);
                    for (int k = 0; k < fs.size(); k++) {
                        Log.i("test", "resetPoint() sorted file list " + i + " " + fs.get(k).getName());
                    }
                    //取出最新
                    String latest_sig_filePath = fs.get(0).getName();//取出最新的文件名
                    Log.i("test", "resetPoint() latest_sig_filePath " + latest_sig_filePath);
                    String filePath = channel_path + "/" + latest_sig_filePath;//全路径名

                    if (new File(filePath).exists()) {//文件是否存在
                        try {
                            BleFileData bleFileData = list[i];
                            // An existing entry keeps the value from its .bin file and only gains
                            // the .dat path.
                            if (bleFileData != null) {
                                bleFileData.setFilePathDat(filePath);//幅值不用取
                            } else {
                                bleFileData = new BleFileData();//新建文件对象
                                // -1.0 is the value recorded when a signal has a .dat file but no
                                // .bin file.
                                bleFileData.setMathValue(-1.0);
                                bleFileData.setFilePathDat(filePath);//幅值不用取
                                list[i] = bleFileData;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("test", "No available saved " + "boxing pinpu" + " array files for " + point + " at " + filePath);
                        }
                    } else {
                        Log.i("test", "Not found saved " + "boxing pinpu" + " array files for " + point + " at " + filePath);
                    }
                }
            }
        }
        // Slots may still be null where neither a .bin nor a .dat file matched.
        return list;
    }

    /*****************加载点的所有信息，取最新***********/
    public static BleFileData loadSavedPointInfo(String channel_path, String point, String devName) {
        // Created up front and returned even when nothing matches, so callers get an empty
        // BleFileData, not null; null comes only from a null listing.
        BleFileData bleFileData = new BleFileData();//新建文件对象
        List<File> files_all = FileUtils.getFiles(channel_path, new ArrayList<File>());

        if (files_all == null)
            return null;

        List<File> fileList = new ArrayList<>();
        for (int i = 0; i < files_all.size(); i++) {
            String fName = files_all.get(i).getName();
            if (fName.contains(".bin")) {
                String[] fNameSplit = fName.split("_");
                // In this layout the device name is field 2 and only three fields are required.
                if (fNameSplit != null && fNameSplit.length > 2 && !TextUtils.isEmpty(fNameSplit[2]) && fNameSplit[2].equals(devName)) {
                    if (fNameSplit[1].equals(point)) {
                        fileList.add(files_all.get(i));
                    }
                }
            }
        }

        if (fileList.size() > 0) {
            String latest_sig_filePath = FileUtils.listFileSortByModifyTime(fileList).get(0).getName();
            // Same two-decimal rule as the array overload, e.g. "X_P1_DEV_987.bin" gives "987" and
            // then "9.87".
            String mathValue = latest_sig_filePath.substring(latest_sig_filePath.lastIndexOf("_") + 1, latest_sig_filePath.lastIndexOf("."));
            StringBuilder stringBuilder1 = new StringBuilder(mathValue);
            stringBuilder1.insert(mathValue.length() - 2, '.');
            String filePath = channel_path + "/" + latest_sig_filePath;

            if (new File(filePath).exists()) {

                try {
                    // If parsing fails here, setFilePathBin is skipped and the still-empty object
                    // is returned at the end.
                    bleFileData.setMathValue(Double.valueOf(stringBuilder1.toString()));
                    bleFileData.setFilePathBin(filePath);
                    return bleFileData;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("test", "No available saved " + "value" + " array files for " + point + " at " + filePath);
                }
            } else {
                Log.i("test", "Not found saved " + "value" + " array files for " + point + " at " + filePath);
            }
        }
        // Reached on no match, on a missing file or after a parse failure, always with the object
        // created at the start.
        return bleFileData;
    }
}
