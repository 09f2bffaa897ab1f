/*
 * Builds a web-page message and sends it to the WeChat app through the open SDK, after checking
 * that the app is installed.
 */
package com.prinorix.xintongyun.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares to WeChat through its open SDK.
 */
public class WxShareUtils {

    /**
     * Sends a web card (url, title, description, thumbnail) to WeChat: scene "1" to a chat, any
     * other to Moments.
     */
    public static void shareWeb(Context context, String appId, String url, String title, String desc, Bitmap thumb, String scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        // The app id must be registered with the SDK before requests are sent.
        api.registerApp(appId);
        // Without the WeChat app installed, only a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            ToastUtils.showLong("您还未安装微信客户端");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        // The thumbnail is optional; ImageLoadUtils.imageZoom brings a bitmap under the 32 KB
        // limit first.
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp keeps the transaction ids of successive shares distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // Only the exact string "1" selects a chat; null, "2" or anything else goes to Moments.
        req.scene = "1".equals(scene) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
}
