/*
 * Maps each app build to a display name and an Android package name, so code can compare the
 * running package against an entry. SimpleLaunchImgManager does this to choose a launch image.
 * Several entries share the same display name, so only packageName tells builds apart. Each _test
 * entry has a package distinct from its release counterpart.
 */
package com.prinorix.xintongyun.config

/**
 * Equality checks against these entries must use packageName; projectName is not unique.
 */
enum class ProjectPackageName(val projectName: String, val packageName: String) {
    xinTongYun("信通云", "com.prinorix.xintongyun"),
    zhiNengDianJian("智能点检", "com.prinorix.intelligent"),
    ZNYW_SX("智能运维", "com.sxeiop.phone"),
    ZNYW_SX_test("智能运维", "com.sxeiop.phone.test"),
    ZNYW_CD("智能运维", "com.cdeiop.phone"),
    ZNYW_CD_test("智能运维", "com.cdeiop.phone.test"),
    ZNYW_BM("智能运维", "com.bmeiop.phone"),
    ZNYW_BM_test("智能运维", "com.bmeiop.phone.test"),
    ZNYW_shanxi("智能运维", "com.sxseiop.phone.online"),
    ZNYW_shanxi_test("智能运维", "com.sxseiop.phone.test"),
    jianLongKeJi("示例科技", "com.prinorix.jianlongkeji"),
    jianLongYunCai("示例采购平台", "com.longscs.ebuy"),
    gangCaiHao("钢材好", "com.longscs.esale"),
    MES("冷轧MES手持机", "com.prinorix.lengzhames"),
    XiLin("示例管控平台", "com.tongchuang.vl.admin.online"),
    shouChiJi("脚手架", "com.tongchuang.scaffold"),
    lengzha850("冷轧850", "com.tongchuang.lengzha")
}
