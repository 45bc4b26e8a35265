/*
 * Downloads an APK on one background thread and hands it to the system installer, reporting
 * progress to JS through JsBridge.updateProgress. update checks and sets the shared sRunning flag,
 * then the worker calls download, which streams into a ".part" file under an "update" folder and
 * renames it only after the length check. install then opens the file with a VIEW intent using a
 * content or file uri. Each failure path reports progress 0, and the worker's finally clears
 * sRunning so a later update can start.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK 下载 + 安装。
 *
 * 单后台线程：
 *  - URL = baseUrl（无尾斜杠则补 "/"）+ fileName。
 *  - 写到应用私有目录下的 update/（外部私有目录不可用时退回内部 files 目录）。
 *  - 流式落盘，进度写入 JsBridge。
 *  - 下完调系统安装器；失败回 0。
 */
public final class ApkUpdater {

    private static final String TAG = "YYUpdate";
    private static final char BACKSLASH = '\\';

    /** 安装用 FileProvider。须与 AndroidManifest 的 android:authorities 完全一致。 */
    public static final String PROVIDER_AUTHORITY = "com.zenteno.game.yyfileprovider";

    /**
     * Set on the caller's thread before the worker starts and cleared in the worker's finally;
     * volatile lets the caller see that reset.
     */
    private static volatile boolean sRunning;

    private ApkUpdater() {}

    /** 拼接 baseUrl + "/" + fileName，已有尾斜杠则不再补。 */
    private static String join(String base, String file) {
        String b = base == null ? "" : base;
        return (b.endsWith("/") ? b : b + "/") + file;
    }

    private static void close(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignore) {}
    }

    /** 安全文件名：把 / \ : 及开头的 . 替换为 _。 */
    private static String safeName(String raw) {
        // A null or empty name falls back to a fixed file name.
        if (raw == null || raw.length() == 0) return "update.apk";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A dot is replaced only as the first character, because sb is empty only then; for
            // example "../a:b.apk" becomes "_._a_b.apk".
            if (c == '/' || c == BACKSLASH || c == ':' || (c == '.' && sb.length() == 0)) c = '_';
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 下载并安装。立即返回，所有工作在后台线程。
     *
     * @param baseUrl  更新目录（可能带尾斜杠）。
     * @param fileName apk 文件名。
     * @param version  新版本号（仅日志）。
     */
    public static void update(Context ctx, final String baseUrl, final String fileName, String version) {
        // A request made while a download is in flight is dropped with a warning, not queued.
        if (sRunning) {
            Log.w(TAG, "already downloading");
            return;
        }
        // The worker keeps only the application context, not the context passed in.
        final Context appCtx = ctx.getApplicationContext();
        sRunning = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File apk = download(appCtx, baseUrl, fileName);
                    if (apk != null) {
                        install(appCtx, apk);
                    } else {
                        // download returns null on an HTTP error, truncation, rename failure or
                        // exception, and 0 tells JS the update failed.
                        JsBridge.updateProgress(0);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "update failed: " + e);
                    JsBridge.updateProgress(0);
                } finally {
                    sRunning = false;
                }
            }
        }, "yy-apk-update");
        t.start();
        // The log line is written after start, so it may appear after the worker's first progress
        // report.
        Log.i(TAG, "start " + join(baseUrl, fileName) + " ver=" + version);
    }

    /** 流式下载到私有目录，进度写入 JsBridge。返回 apk 文件，失败/截断删除临时文件返回 null。 */
    private static File download(Context ctx, String baseUrl, String fileName) {
        // Uses the app-specific external directory, or the internal files directory when that
        // returns null.
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File dir = new File(base, "update");
        if (!dir.exists() && !dir.mkdirs()) return null;

        File dst = new File(dir, safeName(fileName));
        // Bytes go to a sibling ".part" file, so a half-written download never sits under the
        // final name.
        File part = new File(dst.getAbsolutePath() + ".part");

        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(join(baseUrl, fileName)).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);

            // getResponseCode sends the request after following any redirects, and only a 2xx
            // status continues.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "http " + code);
                return null;
            }

            // getContentLength gives -1 when no length is sent, and then no percentages or
            // truncation check happen.
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(part);

            long done = 0;
            int pct = -1;
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // For example, 3,000,000 bytes done of 12,000,000 gives 25; the long
                    // arithmetic keeps done*100 from overflowing.
                    int p = (int) (done * 100 / total);
                    if (p != pct) { // 百分比变化才投一次
                        pct = p;
                        JsBridge.updateProgress(pct);
                    }
                }
            }
            out.flush();
            close(out);
            // Closed before the length check and rename, and nulled so the finally does not close
            // it a second time.
            out = null;

            // 长度校验：服务器声明了长度但读到的不够，说明截断，丢弃。
            if (total > 0 && done != total) {
                Log.w(TAG, "truncated " + done + "/" + total);
                part.delete();
                return null;
            }

            // Any older file under the final name is removed first, so the rename can take that
            // name.
            if (dst.exists()) dst.delete();
            if (!part.renameTo(dst)) {
                Log.w(TAG, "rename failed");
                return null;
            }
            // 100 is reported only after the rename, so JS sees it only for a complete file under
            // its final name.
            JsBridge.updateProgress(100);
            return dst;
        } catch (Throwable e) {
            Log.w(TAG, "download: " + e);
            // 异常中断：删临时文件
            part.delete();
            return null;
        } finally {
            close(in);
            close(out);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 调系统安装器。
     *  - Android 7.0+ (N)：走 FileProvider 的 content:// uri，并授予临时读权限。
     *  - 更低版本：走 file:// uri。
     */
    private static void install(Context ctx, File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 从非 Activity 的 Context 启动 Activity 需要 NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri;
            // On N and newer the installer gets a content uri from YYFileProvider plus a temporary
            // read grant, because the file lies in app-private storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = YYFileProvider.uriForFile(ctx, apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // 放宽 VmPolicy 后使用 file:// uri
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                uri = Uri.fromFile(apk);
            }
            // The APK MIME type lets the system route the intent to the package installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        } catch (Throwable e) {
            Log.w(TAG, "install: " + e);
            // A failure to start the installer reports 0, the same as a failed download.
            JsBridge.updateProgress(0);
        }
    }
}
