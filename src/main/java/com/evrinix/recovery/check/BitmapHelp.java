/*
 * Renders a View into an RGB_565 bitmap and scans it for pure white pixels, either over the whole
 * image or only inside six strips built once from the screen size and two gap widths; the first
 * white pixel found goes into the caller's two-element array, and -1,-1 means none was found. It
 * also shrinks image files: getSmallBitmap reads the file's bounds, derives a sample size with
 * calculateInSampleSize, decodes at that size, then passes the result to compressImage, which
 * re-encodes it as JPEG at falling quality and writes the bytes to the output file.
 */
package com.evrinix.recovery.check;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evrinix.recovery.util.DensityUtil;
import com.evrinix.recovery.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitmapHelp {
    private static final String TAG = BitmapHelp.class.getSimpleName();

    /**
     * Filled once by the constructor and only read afterwards by isScreenOk, which walks the
     * strips in insertion order: top, bottom, left, vertical centre, horizontal centre, right.
     */
    List<Rect> rectList = new ArrayList<>(7);
    public BitmapHelp(int xGap,int yGap){
        createCompareAreas(xGap,yGap);
    }
    /**
     * 创建有效的检测区域
     */
    private void createCompareAreas(int xGap,int yGap) {

        // Worked example for a 1080x1920 screen with both gaps 40: cells are (1080-120)/2 = 480
        // wide and (1920-120)/2 = 900 tall, giving top (0,0)-(1080,40), bottom
        // (0,1880)-(1080,1920), left (0,40)-(40,1880), vertical centre (520,40)-(560,1880),
        // horizontal centre (40,940)-(1040,980) and right (1040,40)-(1080,1880), the gaps around
        // and between a 2x2 grid of cells.
        int screenWidth = DensityUtil.getScreenWidth();
        int screenHeight = DensityUtil.getScreenHeight();

        //中间部分（矩形）的宽高
        int rwidth = (screenWidth - 3 * xGap) / 2;
        // Integer division drops the remainder, so with a 1921-pixel height the vertical centre
        // strip ends at 1880 while the bottom strip starts at 1881, leaving one row unscanned.
        int rheight = (screenHeight - 3 * yGap) / 2;

        //上部分的长方形
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = screenWidth;
        rect.bottom = yGap;
        rectList.add(rect);
        //下部分的长方形
        Rect rect1 = new Rect();
        rect1.left = 0;
        rect1.top = screenHeight - yGap;
        rect1.right = rect.right;
        rect1.bottom = screenHeight;
        rectList.add(rect1);
        //左
        Rect rect2 = new Rect();
        rect2.left = 0;
        rect2.top = yGap;
        rect2.right = xGap;
        rect2.bottom = rect1.top;
        rectList.add(rect2);
        //中间的两个长方形
        Rect rect3 = new Rect();
        rect3.left = xGap + rwidth;
        rect3.top = yGap;
        rect3.right = xGap*2 + rwidth;
        rect3.bottom = yGap*2+rheight*2;
        rectList.add(rect3);
        Rect rect4 = new Rect();
        rect4.left = xGap;
        rect4.top = yGap + rheight;
        rect4.right = screenWidth - xGap;
        rect4.bottom = yGap*2 + rheight;
        rectList.add(rect4);
        //右
        Rect rect5 = new Rect();
        rect5.left = screenWidth - xGap;
        rect5.top = yGap;
        rect5.right = screenWidth;
        rect5.bottom = screenHeight - yGap;
        rectList.add(rect5);
    }

    /**
     * 判断bitmap检测区域内是否已没有白色像素点
     * @param view
     * @param pointXY 找到的白色像素点坐标，没有时为-1
     * @return
     */
    public synchronized boolean isScreenOk(View view,int[] pointXY) {
        // Strip coordinates come from the screen size, so the view must be at least that large;
        // Bitmap.getPixel throws IllegalArgumentException for a point outside the bitmap.
        Bitmap bitmap = getBitmapFromView(view);
        List<Integer> hasDraws = new ArrayList<>();
        if (bitmap != null) {
            long start = System.currentTimeMillis();
            for (int i=0;i<rectList.size();i++) {
                Rect rect = rectList.get(i);
                if (i != 0) {
                    hasDraws.add(i - 1);
                }
                // Scans column by column (x outer, y inner) and returns on the first match, so the
                // reported point is the leftmost, then topmost white pixel of the earliest strip
                // that has one.
                for (int x=rect.left;x<rect.right;x++) {
                    for (int y=rect.top;y<rect.bottom;y++) {
                        int color = bitmap.getPixel(x, y);
                        if (color == Color.WHITE) {
                            MLog.i(TAG, "未画满耗时 = " + (System.currentTimeMillis() - start) + ",坐标 X = " + x + ",Y = " + y);
                            pointXY[0] = x;
                            pointXY[1] = y;
                            return false;
                        }
                    }
                }
            }
            pointXY[0] = -1;
            pointXY[1] = -1;
            return true;
        } else {
            pointXY[0] = -1;
            pointXY[1] = -1;
            return false;
        }
    }

    /**
     * 判断bitmap所有的像素点中是否已没有白色
     * @param view
     * @param pointXY 找到的白色像素点坐标，没有时为-1
     * @return
     */
    public static boolean isBitmapPixelColorSame(View view,int[] pointXY) {
        Bitmap bitmap = getBitmapFromView(view);
        MLog.i("FillView", "bmpWidth = " + bitmap.getWidth() + ",bmpHeight = " + bitmap.getHeight());
        if (bitmap != null) {
            // 获得图片的宽高
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            long start = System.currentTimeMillis();
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    int color = bitmap.getPixel(i, j);
                    if (color == Color.WHITE) {
                        MLog.i(TAG, "未画满耗时 = " + (System.currentTimeMillis() - start) + ",坐标 X = " + i + ",Y = " + j);
                        pointXY[0] = i;
                        pointXY[1] = j;
                        return false;
                    }
                }
            }
            MLog.i(TAG, "画满耗时 = " + (System.currentTimeMillis() - start));

            bitmap.recycle();
            pointXY[0] = -1;
            pointXY[1] = -1;
            return true;
        }
        return false;
    }

    /**
     * 将view转化成bitmap
     *
     * @param view
     * @return
     */
    public static Bitmap getBitmapFromView(View view) {
        // Both view dimensions must be positive, since Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view
                .getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view
                .getBottom());
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else {
            // Without a background the canvas is first filled white, so anything the view leaves
            // unpainted reads as white to the scans above.
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    //调用BitmapFactory.decodeFile()方法，通过指定inJustDecodeBounds属性为true避免为bitmap申请内存，但是会返回bitmap的宽高等属性值
    //压缩到设定的大小，计算bitmap的应该压缩的宽高比
    //inSampleSize就是宽高比，表示宽和高分别除以inSampleSize
    //inJustDecodeBounds设置为false,重新加载bitmap
    public static Bitmap getSmallBitmap(File originFile,File outputFile,int reqWidth,int reqHeight){
        // Any exception in either step is logged and becomes a null return; an unreadable file
        // makes the second decode yield null, and the NullPointerException from compressImage
        // lands in the catch below.
        Bitmap bm=null;
        try{
            String filePath=originFile.getAbsolutePath();
            //只是获取图片宽高
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(filePath,options);
            //计算宽高压缩比
            options.inSampleSize=calculateInSampleSize(options,reqWidth,reqHeight);
            options.inJustDecodeBounds=false;

            bm=BitmapFactory.decodeFile(filePath,options);
            bm = compressImage(bm,
                    outputFile.getAbsolutePath());
        }catch (Exception e){
            MLog.e(TAG,""+e.getMessage());
            bm = null;
        }
        return bm;
    }
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight){
        int inSampleSize = 1;
        try{
            int height = options.outHeight;
            int width = options.outWidth;
            // Example: a 4000x3000 image with a 1000x1000 request gives heightRatio round(3.0)=3
            // and widthRatio round(4.0)=4, so 3 is returned; an image within both limits keeps 1.
            // Rounding can overshoot, as 1500 against 1000 rounds 1.5 up to 2. BitmapFactory
            // rounds the value down to a power of two, so 3 decodes at half size.
            if(height>reqHeight||width>reqWidth){
                //计算bitmap的应该压缩的宽高比
                int heightRatio = Math.round((float)height/(float)reqHeight);
                int widthRatio = Math.round((float)width/(float)reqWidth);
                inSampleSize = (heightRatio<widthRatio?heightRatio:widthRatio);
            }
        }catch (Exception e){
            MLog.d("BitmapHelp",Thread.currentThread().getStackTrace()[0].getMethodName()+" 异常 "+e);
        }
        return inSampleSize;
    }
    //图片质量压缩
    public static Bitmap compressImage(Bitmap image,String filepath){
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG,100,baos);
            int quality = 100;
            // Lowers quality in steps of 10 until the JPEG is at most 200 KB, or quality reaches 0.
            while (baos.toByteArray().length / 1024 > 200 && quality > 0){
                // Without the reset each encode would append to the previous bytes and the size
                // check would keep growing.
                baos.reset();
                quality -= 10;
                image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }

            //写入文件
            FileOutputStream fos = new FileOutputStream(filepath);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
        }catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here and yields null; on success the input bitmap itself
            // is returned, while the JPEG bytes go only to the file.
            image = null;
        }
         return image;
    }
}
