/*
 * Handles the WeChat pay result in the same way as the login callback. The intent goes through
 * IWXAPI.handleIntent to onResp, which turns the error code into a message. The message is sent to
 * the lobby JS as "OnWXPayResult", shown as a toast, and then the activity finishes.
 */
package com.zenteno.game.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.JsBridge;
import org.cocos2dx.javascript.WXBridge;

/**
 * 微信支付结果回调入口。
 * 微信回调至此，通过 IWXAPI.handleIntent 解析 → onResp，
 * 再把结果桥接给 Cocos JS。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "YYWXPay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXBridge.api(this).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WXBridge.api(this).handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests are not handled, so the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "pay resp err=" + resp.errCode + " " + resp.errStr);
        try {
            String msg;
            // There are three outcomes: ERR_OK, ERR_USER_CANCEL, or any other code with its number
            // appended. For example, -1 gives the failure text ending in "(-1)". JS receives this
            // message text, not the raw code.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) msg = "支付成功";
            else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) msg = "已取消支付";
            else msg = "支付失败(" + resp.errCode + ")";
            JsBridge.callLobby("OnWXPayResult", msg);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            // Errors are logged so that finish() below still runs.
            Log.w(TAG, "onResp: " + t);
        }
        finish();
    }
}
