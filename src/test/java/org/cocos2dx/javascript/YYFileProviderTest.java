/*
 * Checks the app's read-only content provider over the "update" folder under external files. A URI
 * path update/name maps to that folder; query gives the display name and size, and the type is the
 * APK MIME type for .apk and application/octet-stream for other names. Insert and delete throw
 * UnsupportedOperationException. Names that would leave the folder, through an encoded slash or
 * backslash or a leading "..", give a null query and FileNotFoundException on open.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class YYFileProviderTest extends AppTestBase {

    private static Uri uri(String path) {
        // Paths are appended as given, so percent-escapes such as %2F stay escaped in the URI the
        // provider gets.
        return Uri.parse("content://com.zenteno.game.yyfileprovider/" + path);
    }

    @Test
    public void servesUpdateFilesReadOnly() throws Exception {
        File dir = new File(activity.getExternalFilesDir(null), "update");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.apk"))) {
            out.write(new byte[]{1, 2, 3});
        }
        ContentResolver cr = activity.getContentResolver();
        try (InputStream in = cr.openInputStream(uri("update/a.apk"))) {
            assertEquals(3, in.readAllBytes().length);
        }
        try (Cursor c = cr.query(uri("update/a.apk"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("a.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", cr.getType(uri("update/a.apk")));
        assertEquals("application/octet-stream", cr.getType(uri("update/a.txt")));
        try {
            cr.insert(uri("update/b.apk"), new ContentValues());
            fail("insert allowed");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            cr.delete(uri("update/a.apk"), null, null);
            fail("delete allowed");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void refusesNamesThatLeaveTheUpdateFolder() throws Exception {
        // A real file just outside update: a lookup that escaped the folder would find it, and the
        // null and exception checks would fail.
        new File(activity.getExternalFilesDir(null), "secret").createNewFile();
        for (String bad : new String[]{"update/..%2Fsecret", "update/..%5Csecret", "update/..secret"}) {
            // A refused name must make query return null, not throw.
            assertNull(bad, activity.getContentResolver().query(uri(bad), null, null, null, null));
            try {
                activity.getContentResolver().openInputStream(uri(bad)).close();
                fail(bad);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
