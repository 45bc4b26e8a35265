package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class ImagePickerTest extends AppTestBase {

    private String url;
    private String answer = "{\"code\":200}";
    private final List<String> parts = new ArrayList<>();
    private Bitmap uploaded;
    private Intent result;

    @Before
    public void uploadServerAndPicture() throws Exception {
        url = serve(ex -> {
            // The parts are split on the boundary taken from the request's Content-Type header.
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
            // ISO-8859-1 maps each byte to one char and back, so the image bytes survive the regex
            // and are restored by getBytes below.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Group 1 is the field name, group 3 the filename when there is one, and group 5 the
            // part's content up to the next boundary; DOTALL lets the content span lines.
            Matcher m = Pattern.compile("name=\"([^\"]+)\"(; filename=\"([^\"]+)\")?[^\\n]*\\n"
                + "(Content-Type: image/jpeg\\r\\n)?\\r\\n(.*?)\\r\\n--" + boundary, Pattern.DOTALL).matcher(body);
            parts.clear();
            while (m.find()) {
                byte[] raw = m.group(5).getBytes(StandardCharsets.ISO_8859_1);
                // A part without a filename is a text field, decoded as UTF-8; a part with one is
                // the image, whose name is also UTF-8 bytes.
                if (m.group(3) == null) {
                    parts.add(m.group(1) + "=" + new String(raw, StandardCharsets.UTF_8));
                } else {
                    String name = new String(m.group(3).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    parts.add(m.group(1) + "=" + name);
                    uploaded = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        });
        File png = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 3000 by 1500 picture, ratio 2:1; the upload test expects 1080 by 540, so the width
            // is scaled to 1080 and the ratio is kept.
            Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        result = new Intent().setData(Uri.fromFile(png));
    }

    /** JS picks; the gallery's answer comes back through AppActivity.onActivityResult. */
    private void pickAndAnswer(String json, int resultCode) {
        AppActivity.pickImg(json, "chip");
        Intent chooser = nextStarted();
        // The chooser carries the actual request as EXTRA_INTENT.
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
        // Delivers the answer as the gallery would, so it reaches AppActivity.onActivityResult
        // with the request code the chooser was started with.
        shadowOf(activity).receiveResult(chooser, resultCode, result);
    }

    @Test
    public void pickedImageIsScaledAndUploaded() throws Exception {
        // A picture whose display name is not ASCII, as the app's own provider names it.
        File named = new File(activity.getExternalFilesDir(null), "update/头像.png");
        named.getParentFile().mkdirs();
        new File(result.getData().getPath()).renameTo(named);
        // The URI comes from the app's own provider, which gives the display name: 头像.png appears
        // both as the filename field and as the file part's name.
        result.setData(YYFileProvider.uriForFile(activity, named));
        pickAndAnswer("{\"URL\":\"" + url + "\",\"Mark\":\"m\",\"Type\":\"t\",\"UserID\":\"7\",\"CardData\":\"卡\"}",
            Activity.RESULT_OK);
        awaitScript("CallUploadSuccess()");
        // Field order: Mark, Type, UserID, CardData, then filename, then the file.
        assertEquals(Arrays.asList("Mark=m", "Type=t", "UserID=7", "CardData=卡", "filename=头像.png",
            "file=头像.png"), parts);
        assertEquals(1080, uploaded.getWidth());
        assertEquals(540, uploaded.getHeight());
    }

    @Test
    public void uploadAnswersAndMissingUrl() throws Exception {
        // With no URL the picker reports failure at once and starts no chooser.
        AppActivity.pickImg("{\"Mark\":\"m\"}", "chip");
        assertEquals(Arrays.asList("CallUploadFaild()"), scripts());
        assertNull(nextStarted());

        // Two byte-order marks before the JSON still count as code 200.
        answer = "\uFEFF\uFEFF{\"code\":200}";
        pickAndAnswer("{\"URL\":\"" + url + "\"}", Activity.RESULT_OK);
        awaitScript("CallUploadSuccess()");
        // Absent fields are sent empty, except CardData, which is left out, and the unnamed
        // picture is sent as avatar.jpg.
        assertEquals(Arrays.asList("Mark=", "Type=", "UserID=", "filename=avatar.jpg", "file=avatar.jpg"), parts);

        answer = "{\"code\":500}";
        pickAndAnswer("{\"URL\":\"" + url + "\"}", Activity.RESULT_OK);
        // Code 500 is a failure, which adds the third script.
        await(() -> scripts().size() == 3);
        pickAndAnswer("{\"URL\":\"" + url + "\"}", Activity.RESULT_CANCELED);
        // A cancelled pick must add no script; the sleep gives any stray upload time to show up.
        Thread.sleep(300);
        assertEquals(Arrays.asList("CallUploadFaild()", "CallUploadSuccess()", "CallUploadFaild()"), scripts());
    }
}
