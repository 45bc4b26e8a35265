/*
 * Checks the APK updater end to end against a local HTTP server. The file is fetched from the base
 * URL plus the file name, progress reaches JS as CallUpdateProgress scripts, and a finished file
 * is offered to the installer through the app's file provider. A 404, or a body shorter than its
 * Content-Length, must report 0, start nothing, and leave neither the file nor a .part file in the
 * update folder.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class ApkUpdaterTest extends AppTestBase {

    private final byte[] apk = new byte[300000];

    @Test
    public void downloadReportsProgressAndStartsInstaller() throws Exception {
        // Seeded random bytes give a fixed payload that is not trivial, for the byte-for-byte
        // check at the end.
        new java.util.Random(2).nextBytes(apk);
        String base = serve(ex -> {
            assertEquals("/dl/game.apk", ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(apk);
            }
        });
        // The base ends in "dl" with no trailing slash, yet the handler expects the path
        // /dl/game.apk, so the updater has to join the two with a slash.
        AppActivity.updateApk(base + "dl", "game.apk", "2.0");
        await(() -> scripts().contains("CallUpdateProgress(100)"));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.zenteno.game.yyfileprovider/update/game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        int last = 0;
        for (String s : scripts()) {
            // Each script is reduced to its number, e.g. CallUpdateProgress(37) becomes 37, and
            // the numbers must never go down.
            int pct = Integer.parseInt(s.replaceAll("CallUpdateProgress\\((\\d+)\\)", "$1"));
            assertTrue(s, pct >= last);
            last = pct;
        }
        // More than three reports shows that progress is sent during the download, not only at its
        // end.
        assertTrue(scripts().size() > 3);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void failedOrTruncatedDownloadReportsZeroAndKeepsNoFile() throws Exception {
        String base = serve(ex -> {
            if (ex.getRequestURI().getPath().endsWith("missing.apk")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // Promises 1000 bytes but sends 10 and closes, so the client gets a truncated
                // body.
                ex.sendResponseHeaders(200, 1000);
                ex.getResponseBody().write(new byte[10]);
            }
            ex.close();
        });
        AppActivity.updateApk(base, "missing.apk", "2.0");
        await(() -> scripts().contains("CallUpdateProgress(0)"));
        AppActivity.updateApk(base, "cut.apk", "2.0");
        // A second 0 at an index above zero means the truncated download has reported failure too.
        await(() -> scripts().lastIndexOf("CallUpdateProgress(0)") > 0);
        assertNull(nextStarted());
        File dir = new File(activity.getExternalFilesDir(null), "update");
        assertFalse(new File(dir, "cut.apk").exists() || new File(dir, "cut.apk.part").exists());
    }
}
