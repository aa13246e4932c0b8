/*
 * Turns picked picture URIs into readable file paths, writes bitmaps into the app's pictures
 * folder, builds file-server URLs and wraps picture files as multipart uploads. getPath tries the
 * MediaStore DATA column for a content URI first, and otherwise copies the stream into the cache
 * directory. The save helpers share dir() and save(), which compress at quality 100 and report
 * success as a boolean. Each upload method hands the file to the file service from ServiceBuilder
 * as a text part carrying the file name and a form part named "file", and returns the service's
 * Observable as it is.
 */
package com.talnoto.laibao.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.talnoto.laibao.App;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.net.ServiceBuilder;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Local picture files and the file server. Every upload stores the part under a folder of the
 * file server, and the make*Url builders point at the same place:
 * upload/photopic/{guid} → photopic/{guid}, upload/mediaimg/{guid} → mediaimg/{guid},
 * upload/product/Product_{guid} → product/Product_{guid}.
 */
public class FileUtil {
    /**
     * Log tag shared by getPath and save.
     */
    private static final String TAG = "FileUtil";

    /**
     * file:// gives its path; content:// gives the MediaStore DATA column when it names an
     * existing file, else a copy of the stream in the cache. null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        // A null uri gives null without touching the resolver.
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Other schemes, such as http, give null; only content URIs reach the resolver.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Only the DATA column is asked for; a provider that lacks it gives index -1 or
            // throws, and both cases fall through to the copy below.
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = index < 0 ? null : cursor.getString(index);
                // A recorded path is used only if the file is still there, so a stale MediaStore
                // row falls through to copying the stream.
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // A failed query is only logged, so the stream copy below still runs.
            Log.w(TAG, "getPath: " + uri, e);
        } finally {
            // The finally block closes the cursor on every path, including the early return of a
            // found path.
            if (cursor != null) {
                cursor.close();
            }
        }
        // The cache name comes from the URI's hash, so the same URI always lands in the same file
        // and a later call overwrites the earlier copy; e.g. a hash of -5 gives content_5.jpg.
        File copy = new File(context.getCacheDir(), "content_" + Math.abs(uri.toString().hashCode()) + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Some providers answer null here; the output stream is not opened yet, so no cache
            // file is created.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            // read answers -1 at the end of the stream, which ends the loop, and each pass writes
            // only the n bytes just read.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The finally block still runs before the caller gets this path, so both streams are
            // closed by then.
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "getPath: " + uri, e);
            // Any read or write failure gives null, just as an unreadable URI does.
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * uri is a content URI in text form, as MediaStore.Images.Media.insertImage returns it.
     */
    public static String getPath(Context context, String uri) {
        // A null or empty string gives null before parsing; otherwise the parsed Uri goes through
        // the same scheme checks.
        return TextUtils.isEmpty(uri) ? null : getPath(context, Uri.parse(uri));
    }

    public static String makeHeadUrl(String id) {
        // id is appended as it is, with no encoding.
        return ServiceBuilder.fileUrl() + "photopic/" + id;
    }

    /**
     * id is the product guid; uploadAR stores the picture as Product_{guid}.
     */
    public static String makeArPicUrl(String id) {
        return ServiceBuilder.fileUrl() + "product/Product_" + id;
    }

    public static String makeMediaUrl(String id) {
        return ServiceBuilder.fileUrl() + "mediaimg/" + id;
    }

    public static String makeAdUrl(String id) {
        // Only the URL is built here; none of the upload methods targets the ad folder.
        return ServiceBuilder.fileUrl() + "ad/" + id;
    }

    /**
     * name comes already encoded by the caller; content is the name uploadSharePic answered.
     */
    public static String makeShareUrl(String name, String guid, String content) {
        // guid and content pass through ShareUtil.getUTF8, while name goes in unchanged; e.g. a
        // name of "a%20b" stays "a%20b" in the query.
        return ServiceBuilder.fileUrl() + "share?name=" + name + "&guid=" + ShareUtil.getUTF8(guid)
                + "&content=" + ShareUtil.getUTF8(content);
    }

    /**
     * The File is returned whatever save reported, so a failed write still yields a path;
     * saveBitmap is the variant that passes the result on.
     */
    public static File saveInPng(Bitmap bitmap, String name) {
        File file = new File(dir(), name + ".png");
        save(bitmap, file, Bitmap.CompressFormat.PNG);
        return file;
    }

    /**
     * Same as saveInPng, but JPEG at quality 100; an existing file of that name is overwritten.
     */
    public static File saveInJpg(Bitmap bitmap, String name) {
        File file = new File(dir(), name + ".jpg");
        save(bitmap, file, Bitmap.CompressFormat.JPEG);
        return file;
    }

    /**
     * Saves a PNG (it keeps the cut-out's transparency) named name + ".png".
     */
    public static SaveResult saveBitmap(Bitmap bitmap, String name) {
        SaveResult result = new SaveResult();
        File file = new File(dir(), name + ".png");
        // path is filled in even when isSuccess is false, so a path alone does not mean the file
        // was written.
        result.isSuccess = save(bitmap, file, Bitmap.CompressFormat.PNG);
        result.path = file.getAbsolutePath();
        return result;
    }

    /**
     * Plain result holder filled by saveBitmap.
     */
    public static class SaveResult {
        public boolean isSuccess;
        public String path;
    }

    /**
     * The name is the file's name without extension, e.g. Product_12.
     */
    public static Observable<EntityT<String>> uploadAR(File file) {
        // The name part is the file name without its extension, and the description is the full
        // file name; e.g. Product_12.png sends Product_12 and Product_12.png.
        return ServiceBuilder.getFileService().uploadAR(baseName(file), description(file), part(file));
    }

    /**
     * The file is named after the media guid (MediaMakerActivity saves it so).
     */
    public static Observable<EntityT<String>> uploadMedia(File file) {
        return ServiceBuilder.getFileService().uploadMedia(baseName(file), description(file), part(file));
    }

    public static Observable<EntityT<String>> uploadSharePic(File file) {
        // Unlike uploadAR and uploadMedia, no name part is sent; only the description and the file
        // part reach the service.
        return ServiceBuilder.getFileService().uploadSharePic(description(file), part(file));
    }

    public static Observable<EntityT<String>> uploadHead(String guid, File file) {
        // guid goes first; the file's own name travels only in the description and in the part.
        return ServiceBuilder.getFileService().uploadHead(guid, description(file), part(file));
    }

    public static Observable<EntityT<String>> uploadBackground(String guid, File file) {
        return ServiceBuilder.getFileService().uploadBackground(guid, description(file), part(file));
    }

    private static MultipartBody.Part part(File file) {
        return MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file));
    }

    private static RequestBody description(File file) {
        // The file name sent as a text body; multipart/form-data is only this body's media type.
        return RequestBody.create(MediaType.parse("multipart/form-data"), file.getName());
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as ".png", whole; "a.b.jpg" becomes
        // "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static File dir() {
        // getExternalFilesDir returns null when external storage is not available, hence the
        // fallback to internal files.
        File dir = App.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = App.get().getFilesDir();
        }
        // The result of mkdirs is ignored, because a folder that already exists also answers
        // false.
        dir.mkdirs();
        return dir;
    }

    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG ignores the quality value; compress returns false when the bitmap cannot be
            // written, and that false reaches the caller as it is.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "save: " + file, e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Closes quietly and skips null, so it can follow an open that failed.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
