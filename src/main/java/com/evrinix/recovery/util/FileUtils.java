/*
 * Chooses and creates storage folders for images and HTTP cache, writes a Bitmap into the image
 * folder, and reads asset text files. Every folder getter first asks checkSDCard whether external
 * storage is mounted. If it is, the folder goes under a recovery folder on external storage;
 * otherwise it goes under the app's internal files or cache directory. Each getter then calls
 * isFolderExists, which creates the folder if it is missing. saveBitmapFile depends on getImgPath
 * for its target folder. Failures are printed or logged and never thrown, so callers get no error
 * signal.
 */
package com.evrinix.recovery.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.evrinix.recovery.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * 保存Bitmap到SD卡
     *
     * @param bmp    :要保存的Bitmap
     * @param name   :要保存的文件的名字，不用加后缀
     * @param suffix :保存的文件的后缀，有.jpg .png
     * @param pix    :压缩的程度 0-100，0表示压缩到最小,100（不压缩）
     */
    public static void saveBitmapFile(Bitmap bmp, String name, String suffix, int pix) {
        // getImgPath has already tried to create the folder; the check below runs again and skips
        // the whole write if the folder still cannot be made.
        File f = new File(FileUtils.getImgPath());
        //判断指定的文件夹是否存在，不存在就创建出来
        if (FileUtils.isFolderExists(f.getAbsolutePath())) {

            // A dot is always inserted, so the suffix is expected without one: name "photo" with
            // suffix "png" gives photo.png, while suffix ".png" would give photo..png.
            File file = new File(f, name + "." + suffix);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                // The format is picked by a case-insensitive substring match, so "JPG", "jpeg" and
                // ".jpg" all select JPEG. A suffix matching none of the three still leaves an
                // empty file, because the stream was already opened above.
                if(suffix.toLowerCase().contains("jpg") || suffix.toLowerCase().contains("jpeg")){
                    bmp.compress(Bitmap.CompressFormat.JPEG, pix, os);
                }else if(suffix.toLowerCase().contains("png")){
                    // PNG is lossless, so Bitmap.compress ignores the pix quality value for this
                    // format.
                    bmp.compress(Bitmap.CompressFormat.PNG, pix, os);
                }else if(suffix.toLowerCase().contains("webp")){
                    bmp.compress(Bitmap.CompressFormat.WEBP, pix, os);
                }

                os.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the file handle even when compress or flush threw.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        MLog.e("saveBitmapFile", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 从Assets中读取文本文件，出错时返回空字符串
     */

    public static String getFromAssets(String fileName) {
        // readLine strips line terminators, so a file holding "a", a newline and "b" comes back as
        // "ab". Any exception, including a missing asset, resets the result to the empty string.
        String result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(MyApplication.getInstance().getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                result += line;
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static final String getImgPath() {
        String downloadPath = "";
        // The external branch gives "<external>/recovery/img/" with a trailing separator, so
        // callers can append a file name directly. The result of isFolderExists is ignored, so the
        // path is returned even when the folder could not be created.
        if (checkSDCard()) {
            downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "recovery" + File.separator + "img" + File.separator;
            isFolderExists(downloadPath);
        } else {
            //存放在应用内部files目录下的 packageName/img 文件夹中
            downloadPath = MyApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + MyApplication.getInstance().getPackageName() + File.separator + "img" + File.separator;
            isFolderExists(downloadPath);
        }
        return downloadPath;
    }

    /**
     * Same layout and rules as getImgPath, but with an originImg folder instead of img.
     */
    public static final String getImgOriginPath() {
        String downloadPath = "";
        if (checkSDCard()) {
            downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "recovery" + File.separator + "originImg" + File.separator;
            isFolderExists(downloadPath);
        } else {
            //存放在应用内部files目录下的 packageName/originImg 文件夹中
            downloadPath = MyApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + MyApplication.getInstance().getPackageName() + File.separator + "originImg" + File.separator;
            isFolderExists(downloadPath);
        }
        return downloadPath;
    }

    public static final String getHttpCachePath() {
        String downloadPath;
        if (checkSDCard()) {
            downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "recovery" + File.separator;
            isFolderExists(downloadPath);
        } else {
            //存放在data/data/packageName/cache 文件夹中
            downloadPath = MyApplication.getInstance().getCacheDir().getPath();
            isFolderExists(downloadPath);
        }
        return downloadPath;
    }

    /**
     * Returns true when the path already exists, even if it is a plain file, since exists() does
     * not tell files from folders. Otherwise it returns whether mkdirs managed to create the
     * folder together with any missing parents.
     */
    public static boolean isFolderExists(String strFolder) {
        File file = new File(strFolder);

        if (!file.exists()) {
            if (file.mkdirs()) {
                return true;
            } else
                return false;
        }
        return true;
    }

    public static boolean checkSDCard() {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false and sends
        // callers to internal storage.
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }


}
