package com.prinorix.xintongyun.jpush;

import cn.jpush.android.service.JCommonService;

/**
 * PushSDK后台运行的Service
 */
public class PushService extends JCommonService {
}
