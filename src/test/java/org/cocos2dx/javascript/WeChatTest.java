/*
 * Checks the WeChat bridge with the SDK's IWXAPI replaced: setApi writes WXBridge's private static
 * sApi, either null for no WeChat or a proxy that records each sent request and says WeChat is
 * installed. Calls go through the AppActivity entries as JS makes them. Answers come back through
 * onResp of WXEntryActivity and WXPayEntryActivity, which send scripts to JS and show toasts that
 * are read after idling the main looper. Covered are login, pay requests built from JSON keys, pay
 * results, web shares with cut text and a chosen scene, and image shares kept under a size limit.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zenteno.game.wxapi.WXEntryActivity;
import com.zenteno.game.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeChatTest extends AppTestBase {

    private final List<BaseReq> sent = new ArrayList<>();

    @Before
    public void noWeChatApi() throws Exception {
        // sApi is static, so each test starts with no WeChat unless it installs the fake.
        setApi(null);
    }

    private static void setApi(IWXAPI api) throws Exception {
        Field f = WXBridge.class.getDeclaredField("sApi");
        f.setAccessible(true);
        f.set(null, api);
    }

    /** A WeChat that is installed and records what it is sent: lives in the tests alone. */
    private void fakeWeChat() throws Exception {
        setApi((IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
            (proxy, m, args) -> {
                // Each sendReq is recorded and reported as sent.
                if (m.getName().equals("sendReq")) {
                    sent.add((BaseReq) args[0]);
                    return true;
                }
                // Of the boolean methods only isWXAppInstalled answers true; every other method
                // returns null.
                return m.getReturnType() == boolean.class ? m.getName().equals("isWXAppInstalled") : null;
            }));
    }

    private static String toast() {
        // Idling first lets toasts posted to the main looper appear before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginWithoutWeChatAsksToInstallIt() {
        AppActivity.wxLogin();
        // With no API, login ends in the toast asking the user to install WeChat.
        assertEquals("请先安装微信", toast());
    }

    @Test
    public void loginSendsAuthRequestAndAnswerReachesJs() throws Exception {
        fakeWeChat();
        AppActivity.wxLogin();
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        // Login asks for the user-info scope.
        assertEquals("snsapi_userinfo", req.scope);

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE1";
        // The code in the answer goes to JS as CallLoginFunc('onWXCode', code), and the entry
        // activity then finishes.
        entry.onResp(resp);
        assertEquals("CallLoginFunc('onWXCode','CODE1')", scripts().get(0));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void failedLoginSendsEmptyCodeAndToastsUnlessCancelled() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A user cancel shows no toast but still reports to JS.
        entry.onResp(cancelled);
        assertNull(toast());
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        entry.onResp(denied);
        // Other failures toast their error code, here ERR_AUTH_DENIED as -4.
        assertEquals("微信授权失败(-4)", toast());
        assertEquals("CallLoginFunc('onWXCode','')", scripts().get(0));
        // Both failures send the same script with an empty code.
        assertEquals(scripts().get(0), scripts().get(1));
    }

    @Test
    public void payBuildsRequestFromKeysAndAliases() throws Exception {
        fakeWeChat();
        // Keys are read in more than one spelling: appID gives appId, and an empty prepayid gives
        // way to prePayId.
        AppActivity.wxPay("{\"appID\":\"wxA\",\"partnerId\":\"p\",\"prepayid\":\"\",\"prePayId\":\"pp\","
            + "\"noncestr\":\"n\",\"timeStamp\":\"t\",\"packageValue\":\"pk\",\"sign\":\"s\",\"extData\":\"e\"}");
        PayReq req = (PayReq) sent.get(0);
        assertEquals("wxA|p|pp|n|t|pk|s|e", req.appId + "|" + req.partnerId + "|" + req.prepayId + "|"
            + req.nonceStr + "|" + req.timeStamp + "|" + req.packageValue + "|" + req.sign + "|" + req.extData);

        // An empty appid falls back to a default app id, and a missing package value becomes
        // Sign=WXPay.
        AppActivity.wxPay("{\"appid\":\"\"}");
        req = (PayReq) sent.get(1);
        assertEquals("wx0000000000000000", req.appId);
        assertEquals("Sign=WXPay", req.packageValue);

        // Input that is not JSON sends nothing and toasts the parameter error.
        AppActivity.wxPay("not json");
        assertEquals(2, sent.size());
        assertEquals("支付参数错误", toast());
    }

    @Test
    public void payResultReachesLobbyAndIsShown() {
        String[] shown = {"支付成功", "已取消支付", "支付失败(-1)"};
        // Each code maps to one text that is both sent to CallLobbyFunc('OnWXPayResult', ...) and
        // toasted; ERR_COMM shows its code, -1.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM};
        for (int i = 0; i < codes.length; i++) {
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
            BaseResp resp = new SendAuth.Resp();
            resp.errCode = codes[i];
            entry.onResp(resp);
            assertEquals("CallLobbyFunc('OnWXPayResult','" + shown[i] + "')", scripts().get(i));
            assertEquals(shown[i], toast());
        }
    }

    @Test
    public void shareWebCutsTextAndPicksScene() throws Exception {
        fakeWeChat();
        // 250 and 500 characters; the asserts expect the title cut to 200 and the description to
        // 400.
        AppActivity.wxShareWeb("t".repeat(250), "d".repeat(500), "http://x/", true);
        // A null description becomes empty, and false picks the chat session rather than the
        // timeline.
        AppActivity.wxShareWeb("t", null, null, false);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(200, req.message.title.length());
        assertEquals(400, req.message.description.length());
        assertEquals("http://x/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // A thumbnail is attached although the call passes no image.
        assertNotNull(req.message.thumbData);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        req = (SendMessageToWX.Req) sent.get(1);
        assertEquals("", req.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void shareImageSendsJpegWithinLimit() throws Exception {
        fakeWeChat();
        // A missing file gives a toast and sends nothing.
        AppActivity.wxShareImage(new File(activity.getCacheDir(), "none.png").getPath(), false);
        assertEquals("分享图片不存在", toast());
        assertTrue(sent.isEmpty());

        // Noise does not compress: at quality 85 its JPEG is over 9 MB, so the quality steps down.
        int w = 4000, h = 3500;
        int[] px = new int[w * h];
        java.util.Random r = new java.util.Random(1);
        for (int i = 0; i < px.length; i++) {
            // Opaque random colours, alpha fixed at ff.
            px[i] = 0xff000000 | r.nextInt(0x1000000);
        }
        File photo = new File(activity.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        AppActivity.wxShareImage(photo.getPath(), true);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        byte[] jpg = ((WXImageObject) req.message.mediaObject).imageData;
        // FF D8 is the JPEG start-of-image marker, so the image data is JPEG.
        assertEquals(0xff, jpg[0] & 0xff);
        assertEquals(0xd8, jpg[1] & 0xff);
        // The sent data stays within 9 MB.
        assertTrue(jpg.length <= 9 * 1024 * 1024);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    }
}
