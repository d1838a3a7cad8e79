/*
 * Static helpers for the web view SDK: runtime permission checks, app-specific media folders,
 * screen size and dp conversion, camera intents, file extension and MIME lookup, and saving images
 * into the shared gallery. saveRemoteImage ties several together: it builds a local path in the
 * pictures folder from getUrlExtension and the current time, downloads through HttpUtils, then on
 * API 29 and above copies the file into MediaStore through copyFileToMediaStore, or below that
 * inserts it with MediaStore.Images.Media.insertImage and falls back to a media scan.
 * runOnUiThread and the shared main-looper Handler let other classes move callbacks onto the main
 * thread.
 */
package com.sdk.xmwebviewsdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sdk.xmwebviewsdk.interf.HttpResponseCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HollySDKCommonUtils {

    /**
     * Sent as the sdk_version query value by CommonUtils.initWebRtcUrl.
     */
    public static String sdkVersion = "1.3.8";

    public static boolean hasPermission(Context context,String permission) {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when every listed permission is granted; an empty array gives true, and below API
     * 23 the loop is skipped and true is returned. The list of missing permissions is used only
     * for its size.
     */
    public static boolean hasAllPermissions(Context context,String[] permissions) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String>  notAuPermission = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    notAuPermission.add(permissions[i]);
                }
            }
            result = notAuPermission.size() == 0;
        }
        return result;
    }

    // 判断蓝牙耳机是否连接
    public static boolean isBluetoothHeadsetConnected() {
        // getDefaultAdapter returns null on devices without Bluetooth, which the first check turns
        // into false, as does a switched-off adapter.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    public static String getPhotoFilePath(Context context) throws Exception {
        // Every call returns the same photo.jpg in the app-specific pictures folder, so a new
        // capture overwrites the previous one.
        File picturesDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }
        return picturesDir.getAbsolutePath() + "/photo.jpg";
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static void saveFileToGallery(Context context, String sourceFilePath) throws Exception {
        copyFileToMediaStore(context, sourceFilePath);
    }

    /**
     * Inserts a pending image row under DCIM, streams the source file into it in 4096-byte chunks,
     * then sets IS_PENDING back to 0 so the image becomes visible to other apps. If anything after
     * the insert throws, the row is deleted and the error is rethrown with the original message.
     */
    private static void copyFileToMediaStore(Context context, String sourceFilePath) throws Exception {
        File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            throw new Exception("文件不存在");
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, sourceFile.getName());
        // getMimeType guesses from the file name only, giving null for an unknown extension.
        values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(sourceFile));
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are still being
        // written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    // try-with-resources closes both streams before the pending flag is cleared,
                    // so the image is only published after its data is flushed.
                    try (outputStream; FileInputStream inputStream = new FileInputStream(sourceFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    // 更新IS_PENDING状态
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.clear();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        context.getContentResolver().update(uri, values, null, null);
                    }
                }
            } catch (Exception e) {
                // 如果失败，删除创建的记录
                context.getContentResolver().delete(uri, null, null);
                throw new Exception("保存失败: " + e.getMessage());
            }
        } else {
            throw new Exception("创建URI失败");
        }
    }

    /**
     * Returns the text after the last dot of the URL path; Uri.getPath leaves out query and
     * fragment. Example: "/img/a.jpg" gives "jpg", while "/img.d/file" gives "d/file", which
     * contains "/" and yields "". A path with no dot splits into one part equal to the path and
     * also yields "".
     */
    public static String getUrlExtension(String url) {
        // 去掉问号及后面的参数
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();

            if (TextUtils.isEmpty(path)) {
                return "";
            }

            String[] lastPart = path.split("\\.");
            // split drops trailing empty strings, so a path made only of dots gives an empty array
            // here.
            if (lastPart.length == 0) {
                return "";
            }

            String lastPathSegment = lastPart[lastPart.length - 1];

            if (!TextUtils.isEmpty(lastPathSegment) &&
                    !lastPathSegment.equals(path) &&
                    !lastPathSegment.contains("/") && !lastPathSegment.contains("?")) {
                return lastPathSegment;
            }
        } catch (Exception e) {
            return "";
        }

        return "";
    }

    public static void showToast(Context context,String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes everything after the first dot, so "a.tar.gz" gives "tar.gz", unlike getUrlExtension,
     * which keeps only the last part.
     */
    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        if (!fileName.contains(".")) {
            return "";
        }
        return fileName.substring(fileName.indexOf(".") + 1);
    }

    public static Intent createImageCaptureIntent(Context context, String photoPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0+使用FileProvider
            Uri photoURI = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".xmwebviewsdk.fileprovider",
                    new File(photoPath));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoURI = Uri.fromFile(new File(photoPath));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            return takePictureIntent;
        }
    }

    public static Intent createVideoCaptureIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // 设置最大视频质量
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // 设置最大录制时间（15秒）
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
        return takeVideoIntent;
    }

    public static String getMoviesDir(Context context) {
        File moviesDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath());
        if (!moviesDir.exists()){
            moviesDir.mkdirs();
        }
        return moviesDir.getAbsolutePath();
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * One Handler bound to the main looper, created when the class loads and shared by every post.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * On the main thread the action completes before this method returns; elsewhere it is queued
     * and runs later, so callers must not rely on its effects right after the call.
     */
    public static void runOnUiThread(Runnable action) {
        if (isOnMainThread()) {
            action.run();
        } else {
            getMainHandler().post(action);
        }
    }

    public static String getPicturesDir(Context context) {
        File picturesDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        if (!picturesDir.exists()){
            picturesDir.mkdirs();
        }
        return picturesDir.getAbsolutePath();
    }
    public static String getMusicDir(Context context) {
        File musicDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        if (!musicDir.exists()){
            musicDir.mkdirs();
        }
        return musicDir.getAbsolutePath();
    }

    public static int getColorCompat(Context context, int colorRes) {
        // Uses the theme-less Resources.getColor, so theme-dependent color attributes are not
        // resolved.
        return context.getResources().getColor(colorRes);
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }

    public static void saveRemoteImage(final Context context, String url, final HttpResponseCallBack<String> callback) {
        // 1.下载图片，并保存到本地
        String fileLocalDir = getPicturesDir(context);
        // An empty extension becomes ".png"; "a.jpg" gives ".jpg".
        String extension = HollySDKCommonUtils.getUrlExtension(url);
        if(TextUtils.isEmpty(extension)) {
            extension = ".png";
        } else {
            extension = "." + extension;
        }
        // The file name is the current time in milliseconds, so two saves in the same millisecond
        // with the same extension share one path.
        final String fileLocalPath = fileLocalDir + "/" + new Date().getTime() + extension;
        HttpUtils.getInstance().downloadFile(url, fileLocalPath, new HttpUtils.HttpResponseFileCallback() {
            @Override
            public void onSuccess(String url) {
                File file = new File(fileLocalPath);
                String fileName = file.getName();
                String mimeType = getMimeType(file);
                // API 29 and above use copyFileToMediaStore, which relies on the RELATIVE_PATH and
                // IS_PENDING columns available from that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        saveFileToGallery(context,fileLocalPath);
                        callback.onSuccess("保存成功");
                    }catch (Exception e){
                        callback.onFailUre(e.getMessage());
                    }
                } else {
                    try {
                        // insertImage returns the new content Uri as text, or null when insertion
                        // fails; null falls back to a media scan, and the callback then reports
                        // success once the scan ends, whatever Uri it returns.
                        String imageUri =MediaStore.Images.Media.insertImage(context.getContentResolver(), fileLocalPath, fileName, null);
                        if (!TextUtils.isEmpty(imageUri)) {
                            callback.onSuccess("保存成功");
                        } else {
                            MediaScannerConnection.scanFile(context, new String[]{fileLocalPath}, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String s, Uri uri) {
                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + fileLocalPath)));
                                    callback.onSuccess("保存成功");
                                }
                            });
                        }
                    } catch (Exception e) {
                        callback.onFailUre("保存失败");
                    }
                }
            }

            @Override
            public void onFailure() {
                callback.onFailUre("保存失败:文件下载失败");
            }
            @Override
            public void onProgress(long total, long current) {

            }
        });
    }

    public static String getMimeType(File file) {
        // Looks the type up from the file name's extension in the JDK file-name map, which returns
        // null for unknown extensions.
        return URLConnection.getFileNameMap().getContentTypeFor(file.getName());
    }
}
