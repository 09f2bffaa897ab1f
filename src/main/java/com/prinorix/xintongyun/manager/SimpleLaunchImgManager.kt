/*
 * Picks a launch image by comparing the running app's package name with three ProjectPackageName
 * entries in turn. The first match wins. When nothing matches it returns -1.
 */
package com.prinorix.xintongyun.manager

import com.prinorix.xintongyun.App
import com.prinorix.xintongyun.R
import com.prinorix.xintongyun.config.ProjectPackageName

object SimpleLaunchImgManager {

    /**
     * 按包名返回启动图资源id，无对应启动图时返回-1
     */
    fun getLaunchImgId(): Int {
        var packageName = App.appContext.packageName
        if (packageName == ProjectPackageName.jianLongYunCai.packageName) {
            return R.mipmap.longcai_splash_img
        }
        if (packageName == ProjectPackageName.gangCaiHao.packageName) {
            return R.mipmap.splash_img_gch
        }
        if (packageName == ProjectPackageName.XiLin.packageName) {
            return R.mipmap.xilin_launch_img
        }
        // Real resource ids are positive, so -1 can't collide with an image and callers can test
        // for it.
        return -1
    }

}
