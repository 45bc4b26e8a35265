/*
 * Serves files from an update folder under the app's files directory to other apps as read-only
 * content URIs. uriForFile builds a content URI of the form authority/update/name, and resolve
 * maps such a URI back to a File using only its last segment. Both openFile and query go through
 * resolve, and all writes throw.
 */
package org.cocos2dx.javascript;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 只读 ContentProvider，仅暴露 update 目录下的文件。
 *
 * 安全收敛：
 *   - 只取 URI 的最后一段作为文件名，文件名不允许含 '/' / '\\'，也不允许以 '..' 开头；
 *   - 实际路径固定为 {@code getExternalFilesDir(null)/update/<name>}（外部目录不可用时退回
 *     {@code getFilesDir()}）；
 *   - 只支持 openFile 与 query，写操作一律拒绝。
 */
public class YYFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.zenteno.game.yyfileprovider";
    private static final String ROOT = "update";

    private static final String[] COLUMNS = {
        android.provider.OpenableColumns.DISPLAY_NAME,
        android.provider.OpenableColumns.SIZE,
        android.provider.MediaStore.MediaColumns.DATA
    };

    public static Uri uriForFile(Context ctx, File file) {
        // 只使用文件名，调用方须保证 file 位于 update 目录下，否则 openFile 找不到文件
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(ROOT)
            .appendPath(file.getName())
            .build();
    }

    /**
     * There is no state to set up; returning true marks the provider as loaded.
     */
    @Override
    public boolean onCreate() { return true; }

    private File resolve(Uri uri) {
        Context ctx = getContext();
        if (ctx == null || uri == null) return null;
        if (!AUTHORITY.equals(uri.getAuthority())) return null;
        // Path segments come back decoded, so an encoded slash in the name becomes '/' and is
        // rejected below. The update segment of the URI is never checked; only this last one is.
        String name = uri.getLastPathSegment();
        if (name == null || name.length() == 0) return null;
        // Only the prefix is tested, so a name such as ..x is rejected as well.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith("..")) return null;
        File root = ctx.getExternalFilesDir(null);
        if (root == null) root = ctx.getFilesDir();
        File dir = new File(root, ROOT);
        File target = new File(dir, name);
        // 再次确认目标的绝对路径位于 dir 之下且不是 dir 本身
        String rootPath = dir.getAbsolutePath();
        String targetPath = target.getAbsolutePath();
        if (!targetPath.startsWith(rootPath) || targetPath.length() == rootPath.length()) return null;
        return target;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        // The requested mode is ignored, and the descriptor is read-only even when a write mode is
        // asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String n = uri == null ? "" : uri.getLastPathSegment();
        // Only the .apk suffix gets a specific MIME type, which lets package installers recognise
        // the file; everything else is reported as generic binary.
        if (n != null && n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder) {
        // Unlike openFile, query does not require the file to exist. The projection is ignored,
        // and the single row reports size 0 for a missing file, since File.length returns 0 in
        // that case.
        File f = resolve(uri);
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(COLUMNS, 1);
        c.addRow(new Object[]{f.getName(), f.length(), f.getAbsolutePath()});
        return c;
    }

    // 只读 Provider：写操作一律拒绝
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values,
                       String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
