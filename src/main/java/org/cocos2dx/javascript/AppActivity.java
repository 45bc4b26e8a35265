/*
 * Hosts the game's activity and exposes static entry points that JS calls by reflection. Each
 * entry reads the activity bound in JsBridge and hands it to the helper that does the work: image
 * picking, WeChat login, pay and share, or the APK update. onCreate binds the bridge before asking
 * for permissions, because requestPermissions reads the bound activity. Gallery answers come back
 * through onActivityResult, which forwards only the ImagePicker request code.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 主 Activity：绑定 JsBridge，申请运行时权限，把选图结果交给 ImagePicker。
 *
 * JS 只能经 jsb.reflection.callStaticMethod 传 String / int / float / boolean，
 * 需要 Context 的功能由下面的静态入口以当前绑定的 Activity 转交。
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: requestPermissions on the next line, and every static entry below, read
        // the activity bound here.
        JsBridge.attach(this);
        requestPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code go to the base class alone.
        if (requestCode == ImagePicker.REQUEST_CODE) {
            ImagePicker.onResult(this, resultCode, data);
        }
    }

    /** 申请定位与录音权限（GpsHelper / VoiceCtrl 所需）；未绑定时忽略。 */
    public static void requestPermissions() {
        Cocos2dxActivity a = JsBridge.activity();
        // Runtime permission requests exist only from API 23 (M); on older systems the call is
        // skipped and nothing is asked.
        if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        a.requestPermissions(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        }, 1);
    }

    // ---------- JS 入口 ----------

    public static void pickImg(String json, String chip) {
        ImagePicker.pick(JsBridge.activity(), json, chip);
    }

    public static void wxLogin() {
        WXBridge.sendLogin(JsBridge.activity());
    }

    public static void wxPay(String json) {
        WXBridge.pay(JsBridge.activity(), json);
    }

    public static void wxShareWeb(String title, String desc, String url, boolean timeline) {
        WXBridge.shareWeb(JsBridge.activity(), title, desc, url, timeline);
    }

    public static void wxShareImage(String path, boolean timeline) {
        WXBridge.shareImage(JsBridge.activity(), path, timeline);
    }

    public static void updateApk(String baseUrl, String fileName, String version) {
        ApkUpdater.update(JsBridge.activity(), baseUrl, fileName, version);
    }
}
