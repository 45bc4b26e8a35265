/*
 * Turns native events into JavaScript source and runs it on the engine's GL thread. attach stores
 * the activity that eval needs, and until it is set every script is dropped with a log line.
 * callScene and callGlobal wrap the call in an existence check. The fixed callbacks pass their
 * strings through q, so each argument becomes a single-quoted JS literal.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 原生 -> JS 调回。全部经 runOnGLThread 切到 GL 线程再调用
 * Cocos2dxJavascriptJavaBridge.evalString，不在非 GL 线程直接 eval。
 *
 * 字符串参数统一转义后拼接，避免参数里的字符破坏脚本。
 */
public final class JsBridge {

    private static final String TAG = "YYBridge";

    /**
     * volatile so that an activity attached on one thread is seen by callers on other threads,
     * such as the upload thread.
     */
    private static volatile Cocos2dxActivity sActivity;

    private JsBridge() {
    }

    public static void attach(Cocos2dxActivity a) {
        sActivity = a;
    }

    public static Cocos2dxActivity activity() {
        return sActivity;
    }

    /** 在 GL 线程 eval 一段脚本；activity 未绑定时丢弃。 */
    public static void eval(final String script) {
        // Reading the field once into act keeps the null check and the runOnGLThread call on the
        // same activity, even if attach runs in between.
        final Cocos2dxActivity act = sActivity;
        if (act == null) {
            Log.w(TAG, "eval dropped, activity not attached yet: " + script);
            return;
        }
        act.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /** 包 g_CurScene.<method>(args...)。args 为字符串实参（已自动加引号转义）。 */
    public static void callScene(String method, String... args) {
        // The method name is inserted as written; only args are escaped. For example,
        // callScene("onMsg", "a'b") produces if(typeof
        // g_CurScene!=='undefined'&&g_CurScene&&g_CurScene.onMsg){g_CurScene.onMsg('a\'b');}.
        StringBuilder sb = new StringBuilder();
        sb.append("if(typeof g_CurScene!=='undefined'&&g_CurScene&&g_CurScene.")
            .append(method).append("){g_CurScene.").append(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(q(args[i]));
        }
        sb.append(");}");
        eval(sb.toString());
    }

    /** 包全局函数 fn(args...)，函数不存在时不调用。 */
    public static void callGlobal(String fn, String... args) {
        StringBuilder sb = new StringBuilder();
        // typeof on an undeclared name yields "undefined" instead of throwing, so the check works
        // even when fn was never defined.
        sb.append("if(typeof ").append(fn).append("==='function'){").append(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(q(args[i]));
        }
        sb.append(");}");
        eval(sb.toString());
    }

    // ---------- 常用回调 ----------

    /** CallUploadSuccess() / CallUploadFaild()（注意后者拼写为 Faild）。 */
    public static void uploadSuccess() {
        eval("CallUploadSuccess()");
    }

    public static void uploadFaild() {
        eval("CallUploadFaild()");
    }

    /** CallUpdateProgress(pct)（pct 整型）。 */
    public static void updateProgress(int pct) {
        // pct is an int, so it is concatenated directly without quoting.
        eval("CallUpdateProgress(" + pct + ")");
    }

    /** CallTableFunc(strInfo, iniID)。 */
    public static void callTable(String strInfo, String iniID) {
        eval("CallTableFunc(" + q(strInfo) + "," + q(iniID) + ")");
    }

    /**
     * 登录 / 大厅分发：CallLoginFunc(strInfo, iniID) / CallLobbyFunc(strInfo, iniID)。
     * strInfo 常为 JSON 字符串，q() 的单引号转义保证其内的双引号安全落入单引号实参。
     */
    public static void callLogin(String strInfo, String iniID) {
        eval("CallLoginFunc(" + q(strInfo) + "," + q(iniID) + ")");
    }

    public static void callLobby(String strInfo, String iniID) {
        eval("CallLobbyFunc(" + q(strInfo) + "," + q(iniID) + ")");
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    // ---------- 转义 ----------

    /** 把任意字符串转成 JS 单引号字面量（转义单引号 / 反斜杠 / 换行 / 控制符）。 */
    public static String q(String s) {
        // null becomes the empty literal ''.
        if (s == null) {
            s = "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Double quotes pass through unchanged because the literal is delimited by single
            // quotes.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                // U+2028 and U+2029 end a line inside older JS string literals, so they are
                // written as escapes. Their hex already has four digits, so the padding loop adds
                // nothing.
                case '\u2028':
                case '\u2029':
                    sb.append("\\u");
                    String h = Integer.toHexString(c);
                    for (int k = h.length(); k < 4; k++) {
                        sb.append('0');
                    }
                    sb.append(h);
                    break;
                default:
                    if (c < 0x20) {
                        String x = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = x.length(); k < 4; k++) {
                            sb.append('0');
                        }
                        sb.append(x);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
