/*
 * Builds permission lists without duplicates and turns them into one bracketed label of
 * user-readable names for permission prompts.
 */
package com.prinorix.xintongyun.util;

import android.Manifest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists of permissions and their names for the user.
 */
public class PermissionUtils {

    public static void addPermission(List<String> permissions, String permission) {
        // The list keeps the order of first addition, and a permission added twice stays once.
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    /** The permissions' names for the user, each once, e.g. "【相机、位置】". */
    public static String convert2PermissionDesc(List<String> permissions) {
        // LinkedHashSet merges permissions that share a name, e.g. fine and coarse location both
        // give one "位置", and keeps first-seen order.
        Set<String> names = new LinkedHashSet<>();
        for (String permission : permissions) {
            names.add(desc(permission));
        }
        // An empty list gives "" rather than empty brackets.
        return names.isEmpty() ? "" : "【" + String.join("、", names) + "】";
    }

    private static String desc(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "相机";
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
            case Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS:
                return "位置";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "存储";
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
                return "照片和视频";
            case Manifest.permission.POST_NOTIFICATIONS:
                return "通知";
            case Manifest.permission.CALL_PHONE:
                return "电话";
            case Manifest.permission.CHANGE_WIFI_STATE:
                return "WLAN";
            default:
                // An unknown permission falls back to the text after its last dot, e.g.
                // "android.permission.RECORD_AUDIO" gives "RECORD_AUDIO". Without a dot,
                // lastIndexOf is -1 and the whole string is kept.
                return permission.substring(permission.lastIndexOf('.') + 1);
        }
    }
}
