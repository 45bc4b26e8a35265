/*
 * Routes login, payment and sharing requests from the game to the WeChat OpenSDK through one
 * lazily built IWXAPI held in a static field. Every public action first checks that the WeChat app
 * is installed, then fills a request object and hands it to sendReq. Failures are logged and shown
 * as a short toast posted to the main thread. Sharing builds a media message, adds a launcher-icon
 * thumbnail and goes through a common send step that picks chat or timeline.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

/**
 * 微信 SDK 桥接层。
 *
 * 职责：
 *   - 微信 SDK 实例管理（解析 wx_appid 资源，按需初始化）；
 *   - 微信登录请求；
 *   - 微信支付唤起（解析 JSON 参数透传给 SDK）；
 *   - 分享网页 / 分享图片（会话或朋友圈）。
 */
public final class WXBridge {

    private static final String TAG = "YYWX";

    /**
     * All methods share this through api(). It is created once and never reset, so a later call
     * with another Context still uses the first App ID.
     */
    private static IWXAPI sApi;

    private WXBridge() {}

    /** 解析 wx_appid 字符串资源，找不到返回空串 */
    public static String appId(Context ctx) {
        // getIdentifier returns 0 when the package has no string named wx_appid; that case yields
        // an empty string instead of a lookup that would throw.
        int id = ctx.getResources().getIdentifier("wx_appid", "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getString(id);
    }

    /** 懒加载单例，首次调用时创建并注册 AppId */
    public static synchronized IWXAPI api(Context ctx) {
        // Because the method is synchronized, concurrent first calls create and register only one
        // instance; the singleton holds only the application context.
        if (sApi == null) {
            String appId = appId(ctx);
            sApi = WXAPIFactory.createWXAPI(ctx.getApplicationContext(), appId, true);
            sApi.registerApp(appId);
        }
        return sApi;
    }

    public static boolean installed(Context ctx) {
        // Any Throwable from building or querying the API counts as not installed, not only a
        // false answer.
        try {
            return api(ctx).isWXAppInstalled();
        } catch (Throwable t) {
            return false;
        }
    }

    private static void toast(Context ctx, final String msg) {
        Log.w(TAG, msg);
        final Context app = ctx.getApplicationContext();
        // Posting to the main looper lets callers on any thread show the toast, since a Toast
        // needs a Looper thread; the runnable captures only the application context.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static boolean checkInstalled(Context ctx) {
        if (installed(ctx)) return true;
        toast(ctx, "请先安装微信");
        return false;
    }

    /**
     * 登录：发起 OAuth 授权请求。
     * state 带时间戳作为本次请求的标识。
     */
    public static void sendLogin(Context ctx) {
        if (!checkInstalled(ctx)) return;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state changes with each call because it embeds the current millisecond clock.
        req.state = "yy" + System.currentTimeMillis();
        api(ctx).sendReq(req);
    }

    /**
     * 支付：JS 传入一组支付参数（JSON），
     * 每个字段兼容多种键名写法。
     */
    public static void pay(Context ctx, String json) {
        if (!checkInstalled(ctx)) return;
        try {
            JSONObject o = new JSONObject(json);
            PayReq req = new PayReq();
            // Each field takes the first non-empty value among its key spellings, or an empty
            // string if none match; appid falls back to the wx_appid resource and package falls
            // back to Sign=WXPay. For example, an object holding only prepayId yields that
            // prepayId and packageValue Sign=WXPay.
            req.appId = def(pick(o, "appid", "appID"), appId(ctx));
            req.partnerId = pick(o, "partnerid", "partnerId");
            req.prepayId = pick(o, "prepayid", "prepayId", "prePayId");
            req.nonceStr = pick(o, "noncestr", "nonceStr");
            req.timeStamp = pick(o, "timestamp", "timeStamp");
            req.packageValue = def(pick(o, "package", "packageValue"), "Sign=WXPay");
            req.sign = pick(o, "sign");
            req.extData = pick(o, "extdata", "extData");
            if (!api(ctx).sendReq(req)) toast(ctx, "支付调起失败");
        } catch (Throwable t) {
            Log.e(TAG, "pay parse failed", t);
            toast(ctx, "支付参数错误");
        }
    }

    private static String pick(JSONObject o, String... keys) {
        for (String k : keys) {
            // optString with a null fallback returns null for a missing key, so both missing and
            // empty values move on to the next spelling.
            String v = o.optString(k, null);
            if (v != null && v.length() > 0) return v;
        }
        return "";
    }

    private static String def(String v, String d) {
        return (v == null || v.length() == 0) ? d : v;
    }

    // ----- share -----
    // 分享标题与描述的截断长度
    private static final int MAX_SHARE_TITLE = 200;
    private static final int MAX_SHARE_DESC = 400;

    public static void shareWeb(Context ctx, String title, String desc, String url, boolean timeline) {
        if (!checkInstalled(ctx)) return;
        WXWebpageObject web = new WXWebpageObject();
        web.webpageUrl = url == null ? "" : url;
        WXMediaMessage msg = new WXMediaMessage(web);
        msg.title = cut(title, MAX_SHARE_TITLE);
        msg.description = cut(desc, MAX_SHARE_DESC);
        msg.thumbData = thumb(ctx);
        send(ctx, msg, timeline, "分享");
    }

    /** 按码元截断到最多 max 个字符，null 返回空串 */
    private static String cut(String s, int max) {
        if (s == null) return "";
        // Length counts UTF-16 code units, so a 250-unit title keeps its first 200.
        if (s.length() <= max) return s;
        return s.substring(0, max);
    }

    // 分享图片压缩后的大小上限
    private static final int MAX_SHARE_IMAGE = 9 * 1024 * 1024;   // 9 MB

    public static void shareImage(Context ctx, String path, boolean timeline) {
        if (!checkInstalled(ctx)) return;
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            toast(ctx, "分享图片不存在"); return;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) { toast(ctx, "分享图片读取失败"); return; }
        WXImageObject img = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage(img);
        msg.thumbData = thumb(ctx);
        // 按质量阶梯压缩：从 85 开始每次降 15，直到不超过上限或质量降到 20 以下
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 85;
        // The qualities tried are 85, 70, 55, 40 and 25; if the output at 25 still exceeds the
        // cap, quality drops to 10, the loop ends and that output at 25 is used anyway.
        do {
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            if (baos.size() <= MAX_SHARE_IMAGE) break;
            quality -= 15;
        } while (quality > 20);
        img.imageData = baos.toByteArray();
        bmp.recycle();
        send(ctx, msg, timeline, "分享图片");
    }

    private static void send(Context ctx, WXMediaMessage msg, boolean timeline, String tag) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (!api(ctx).sendReq(req)) toast(ctx, tag + "调起失败");
    }

    private static byte[] thumb(Context ctx) {
        Bitmap src = null, scaled = null;
        try {
            int id = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
            if (id == 0) return null;
            src = BitmapFactory.decodeResource(ctx.getResources(), id);
            if (src == null) return null;
            // createScaledBitmap can return the source itself when no scaling is needed, which is
            // why finally recycles scaled only when it differs from src.
            scaled = Bitmap.createScaledBitmap(src, 96, 96, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            return baos.toByteArray();
        } catch (Throwable t) {
            // Any failure while decoding or compressing yields null, so the message goes out
            // without a thumbnail.
            return null;
        } finally {
            if (scaled != null && scaled != src) scaled.recycle();
            if (src != null) src.recycle();
        }
    }
}
