/*
 * Lets the user choose an image from a content provider, shrinks it to a JPEG whose longest side
 * is at most 1080 pixels, and posts it with fixed text fields as multipart/form-data. pick stores
 * the upload URL and field values in static fields and opens the chooser. The host activity must
 * then pass its result to onResult, which runs displayName, compress and upload on a new thread
 * and reports the outcome through JsBridge. Because upload reads the static fields only when it
 * runs, a later pick call replaces the values for any upload still pending.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 本地图片上传 pickImg(json, chip)
 *
 * 入参 json：
 *   { URL, Mark, Type, UserID, CardData? }
 * multipart 字段顺序：Mark, Type, UserID, CardData, filename, file。
 */
public final class ImagePicker {

    private static final String TAG = "YYPick";
    /** 选图返回 RESULT_OK + data URI，取消则 RESULT_CANCELED。 */
    public static final int REQUEST_CODE = 23057;

    // 压缩后最长边上限（dst = src / max(1,src/1080)）。只限最长边，不限字节。
    private static final int MAX_SIDE = 1080;

    /**
     * No instances are made; all state and methods are static.
     */
    private ImagePicker() {
    }

    // --- 本轮上传上下文 -----------------
    private static String sUploadUrl;
    /**
     * Set by each pick call and read later by upload on the worker thread; a missing key becomes
     * an empty string through optString.
     */
    private static String sMark = "";
    private static String sType = "";
    private static String sUserId = "";
    /** json 中没有 CardData 时为 null，整段不发。 */
    private static String sCardData;

    /** 入口：json = {URL, Mark, Type, UserID, CardData?}；chip 仅用于日志。 */
    public static void pick(Activity act, String jsonArgs, String chip) {
        Log.i(TAG, "pickImg " + jsonArgs + " chip=" + chip);
        try {
            // Any parse failure, including input that is not JSON, reports failure to JS and skips
            // the chooser.
            JSONObject js = new JSONObject(jsonArgs);
            sUploadUrl = js.optString("URL", "");
            sMark = js.optString("Mark", "");
            sType = js.optString("Type", "");
            sUserId = js.optString("UserID", "");
            // has separates an absent CardData key from an empty value: absent gives null and the
            // part is left out of the request, while a present key is sent even when empty.
            sCardData = js.has("CardData") ? js.optString("CardData", "") : null;
        } catch (Throwable t) {
            Log.w(TAG, "bad pickImg json: " + t);
            JsBridge.uploadFaild();
            return;
        }
        // An empty URL fails at once, before the user is asked to pick an image.
        if (sUploadUrl == null || sUploadUrl.length() == 0) {
            JsBridge.uploadFaild();
            return;
        }
        try {
            // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, which
            // compress and displayName rely on; the result comes back under REQUEST_CODE.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            act.startActivityForResult(Intent.createChooser(i, "选择图片"), REQUEST_CODE);
        } catch (Throwable t) {
            Log.w(TAG, "no gallery: " + t);
            JsBridge.uploadFaild();
        }
    }

    /** onActivityResult 回流。 */
    public static void onResult(final Context ctx, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            Log.i(TAG, "pick cancelled");
            return; // 取消时不回调 JS
        }
        final Uri uri = data.getData();
        // The application context is kept for the worker thread so the thread does not hold the
        // activity that delivered the result.
        final Context appCtx = ctx.getApplicationContext();
        // Decoding, scaling and the HTTP request run off the calling thread, and exactly one of
        // uploadSuccess or uploadFaild is called when the thread ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    String filename = displayName(appCtx, uri);
                    byte[] jpg = compress(appCtx, uri);
                    // A null or empty JPEG skips the upload and leaves ok false.
                    if (jpg != null && jpg.length > 0) {
                        ok = upload(filename, jpg);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "upload failed: " + t);
                }
                if (ok) {
                    JsBridge.uploadSuccess();
                } else {
                    JsBridge.uploadFaild();
                }
            }
        }, "yy-upload").start();
    }

    // ------------------------------------------------------------ compress
    /** 最长边 ≤1080，JPEG。用 inSampleSize 降采样省内存，再精缩放 + 重编码。 */
    private static byte[] compress(Context ctx, Uri uri) {
        InputStream in = null;
        InputStream in2 = null;
        Bitmap src = null;
        Bitmap out = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The first pass reads only the dimensions into o without allocating pixels; the
            // stream is then closed and reopened because that decode has consumed it.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            in = null;

            // 先按 inSampleSize 采样到 ≤ 2x 目标，省内存；下面再精缩放
            int sample = 1;
            int longest = Math.max(o.outWidth, o.outHeight);
            // sample doubles until the longest side divided by it is at most 2160, so a 4000x3000
            // image gets sample 2 and decodes to about 2000x1500, while an image whose longest
            // side is 1500 keeps sample 1.
            while (longest / sample > MAX_SIDE * 2) {
                sample *= 2;
            }
            in2 = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // A stream that is not a decodable image gives null here, which ends as a failed
            // upload.
            src = BitmapFactory.decodeStream(in2, null, o2);
            if (src == null) {
                return null;
            }
            // 精确缩放到最长边 ≤ MAX_SIDE（比例 = max(1, 最长边/MAX_SIDE)）
            int sw = src.getWidth(), sh = src.getHeight();
            // r is never below 1, so images are only shrunk: a 2000x1500 bitmap gives r of about
            // 1.852 and scales to 1080x810, while an 800x600 one keeps r 1 and its size.
            float r = Math.max(1f, Math.max(sw, sh) / (float) MAX_SIDE);
            int dw = Math.round(sw / r), dh = Math.round(sh / r);
            out = Bitmap.createScaledBitmap(src, dw, dh, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 85 whatever the source format was, so the image/jpeg
            // content type sent by upload matches the bytes.
            out.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            return bos.toByteArray();
        } catch (Throwable t) {
            Log.w(TAG, "compress: " + t);
            return null;
        } finally {
            close(in);
            close(in2);
            // createScaledBitmap can return src itself when the size is unchanged, so out is
            // recycled only when it is a separate bitmap and the same object is not recycled
            // twice.
            if (out != null && out != src) {
                out.recycle();
            }
            if (src != null) {
                src.recycle();
            }
        }
    }

    /**
     * Asks the provider for the OpenableColumns display name of the URI, and falls back to
     * avatar.jpg when the query, the column or the value is missing or empty, or when the query
     * throws.
     */
    private static String displayName(Context ctx, Uri uri) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) {
                    String n = c.getString(i);
                    if (n != null && n.length() > 0) {
                        return n;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "displayName failed: " + t);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return "avatar.jpg";
    }

    // CRLF 必须是 ASCII 字节（0x0D 0x0A）。
    private static final String CRLF = "\r\n";
    private static final String QUOTE = "\"";
    private static final char BOM = '\uFEFF';

    // --------------------------------------------------------------- upload
    /** multipart/form-data 上传，固定文本字段 + file 字段（文件名取 displayName）。响应 JSON 的 code 为 200 时返回 true。 */
    private static boolean upload(String filename, byte[] jpg) {
        HttpURLConnection conn = null;
        try {
            // The boundary separates every part written below and is repeated with a trailing pair
            // of dashes after the file part to close the body.
            String boundary = "----YYFormBoundary" + Long.toHexString(System.currentTimeMillis());
            conn = (HttpURLConnection) new URL(sUploadUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // 固定顺序字段
            writeField(out, boundary, "Mark", sMark);
            writeField(out, boundary, "Type", sType);
            writeField(out, boundary, "UserID", sUserId);
            if (sCardData != null) {
                writeField(out, boundary, "CardData", sCardData);
            }
            writeField(out, boundary, "filename", filename);
            // file part
            out.writeBytes("--" + boundary + CRLF);
            // This header is encoded as UTF-8 rather than written with writeBytes because filename
            // comes from the provider and may hold non-ASCII characters, which writeBytes would
            // cut to their low byte.
            out.write(("Content-Disposition: form-data; name=" + QUOTE + "file" + QUOTE
                + "; filename=" + QUOTE + filename + QUOTE + CRLF).getBytes("UTF-8"));
            out.writeBytes("Content-Type: image/jpeg" + CRLF + CRLF);
            out.write(jpg);
            // A CRLF ends the binary data before the closing boundary.
            out.writeBytes(CRLF + "--" + boundary + "--" + CRLF);
            out.flush();
            out.close();

            // getResponseCode sends the request and waits for the status; error statuses put the
            // body on getErrorStream, so the stream is chosen by the code.
            int code = conn.getResponseCode();
            String body = readText(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            Log.i(TAG, "upload http " + code + " " + body);
            // A status outside 200 to 399 fails without parsing; otherwise success also needs the
            // JSON body's code field to be 200, so a body with code 200 passes, while code 500 or
            // a body without code fails.
            if (code < 200 || code >= 400) {
                return false;
            }
            JSONObject js = new JSONObject(stripBom(body));
            return js.optInt("code", 0) == 200;
        } catch (Throwable t) {
            Log.w(TAG, "upload: " + t);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes one text part: boundary line, Content-Disposition header, blank line, the value as
     * UTF-8, then CRLF; a null value is sent as an empty string. Header text goes through
     * writeBytes, which keeps only the low byte of each char, so name must be ASCII.
     */
    private static void writeField(DataOutputStream out, String boundary, String name, String value)
        throws IOException {
        out.writeBytes("--" + boundary + CRLF);
        out.writeBytes("Content-Disposition: form-data; name=" + QUOTE + name + QUOTE + CRLF + CRLF);
        out.write((value == null ? "" : value).getBytes("UTF-8"));
        out.writeBytes(CRLF);
    }

    /** 去掉开头的 BOM。 */
    private static String stripBom(String s) {
        int i = 0;
        // Skips every leading U+FEFF, so a body starting with two of them is cut at index 2, and a
        // body with none is returned as the same string.
        while (i < s.length() && s.charAt(i) == BOM) {
            i++;
        }
        return i == 0 ? s : s.substring(i);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream or a read error gives an empty
     * string, which then fails the JSON parse in upload.
     */
    private static String readText(InputStream in) {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * Closes the stream when present and ignores any error, so the cleanup in finally blocks does
     * not throw.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ignore) {
            }
        }
    }
}
