/*
 * Decides whether the running app belongs to a fixed group of package names from
 * ProjectPackageName by checking the app's own package name against each one in turn.
 */
package com.prinorix.xintongyun.util

import android.content.Context

import com.prinorix.xintongyun.config.ProjectPackageName

class ZndjUtil {
    companion object {
        fun isZndj(context: Context): Boolean {
            // Matching is by substring, so a package name that merely contains a listed name, for
            // example one with an extra suffix, also returns true.
            if (context.packageName.contains(ProjectPackageName.zhiNengDianJian.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_SX.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_SX_test.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_BM.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_BM_test.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_CD.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_CD_test.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_shanxi.packageName)) {
                return true
            }
            if (context.packageName.contains(ProjectPackageName.ZNYW_shanxi_test.packageName)) {
                return true
            }
            // Reached only when no listed name occurs in the package name.
            return false
        }
    }
}
