/*
 * Handles the WeChat login callback. On creation, and on each later intent, the intent goes to the
 * shared IWXAPI from WXBridge, which calls back onReq or onResp on this activity. onResp sends the
 * auth code to the JS login handler through JsBridge, or an empty string on failure, and every
 * callback ends with finish().
 */
package com.zenteno.game.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.JsBridge;
import org.cocos2dx.javascript.WXBridge;

/**
 * 微信登录回调入口。
 * SendAuth.Resp 经 IWXAPI.handleIntent 解析，把 code 转交给 Cocos JS 侧。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "YYWXEntry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXBridge.api(this).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // intent that first created the activity.
        setIntent(intent);
        WXBridge.api(this).handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i(TAG, "onReq " + req.getType());
        // Incoming requests are only logged, and the screen is closed.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp type=" + resp.getType() + " err=" + resp.errCode);
        try {
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp ar = (SendAuth.Resp) resp;
                // Success needs both ERR_OK and a non-null code. In every other case JS still gets
                // "onWXCode", with an empty string.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK && ar.code != null) {
                    JsBridge.callLogin("onWXCode", ar.code);
                } else {
                    JsBridge.callLogin("onWXCode", "");
                    // A user cancel stays silent. Any other error code is shown in a toast with
                    // its number.
                    if (resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
                        Toast.makeText(this, "微信授权失败(" + resp.errCode + ")", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Throwable t) {
            // Errors from the bridge or the toast are logged and swallowed so that finish() below
            // still runs. Responses that are not SendAuth.Resp skip straight to finish().
            Log.w(TAG, "onResp: " + t);
        }
        finish();
    }
}
