/*
 * Turns a Bitmap into a grid of RGB values and sends it to the printer as bit-image bands 24 dots
 * high. printImage walks the grid 24 rows at a time, and for each column recollectSlice packs
 * those 24 pixels into three bytes, with shouldPrintColor deciding which pixels are black.
 * storeImage saves a bitmap as PNG into a fixed app directory.
 */
package tallerex.elio.vrpdriver;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageHelper {

    private static String TAG = "VRP DRIVER";

    /**
     * The row is the outer index, so result[row][col] has the layout that printImage walks.
     */
    public static int[][] getPixelsSlow(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();

        int[][] result = new int[height][width];

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = getRGB(image, col, row);
            }
        }

        return result;
    }

    public static int getRGB(Bitmap bmpOriginal, int col, int row) {
        int pixel = bmpOriginal.getPixel(col, row);
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        // Color.rgb sets alpha to 0xff, so grid values are always opaque and shouldPrintColor
        // judges them by brightness alone.
        return Color.rgb(red, green, blue);
    }

    /**
     * 打印图片
     *
     * @param bytes 位图像素数组
     * @throws IOException 异常
     */
    public static void printImage(OutputStream outputStream, int[][] bytes) throws IOException {
        // Spacing of 24 dots matches the band height, so bands print without gaps and the default
        // spacing is restored at the end.
        outputStream.write(EscCommands.SET_LINE_SPACE_24);

        // With 50 rows, bands start at 0, 24 and 48, and the last band has only two real rows.
        for (int i = 0; i < bytes.length; i += 24) {
            outputStream.write(EscCommands.SELECT_BIT_IMAGE_MODE);

            // The column count goes low byte first, so a width of 384 sends 0x80 then 0x01; every
            // row is taken to be as wide as row i.
            outputStream.write(new byte[]{(byte) (bytes[i].length & 0xff),
                    (byte) ((bytes[i].length & 0xff00) >> 8)});

            for (int j = 0; j < bytes[i].length; ++j) {
                outputStream.write(recollectSlice(i, j, bytes));
            }

            outputStream.write(EscCommands.LINE_FEED);
        }
        outputStream.write(EscCommands.SET_LINE_SPACE_30);
    }

    /**
     * 图片二值化，黑色是1，白色是0
     * @param y 起始y坐标
     * @param x x坐标
     * @return 二值化后的byte[3]
     */
    public static byte[] recollectSlice(int y, int x, int[][] bytes) {
        byte[] slices = new byte[]{0, 0, 0};
        for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows past the image leave their bits at 0, so they stay unprinted.
                if (yyy >= bytes.length) {
                    continue;
                }
                int col = bytes[yyy][x];
                boolean v = shouldPrintColor(col);
                // The top pixel of each group of 8 goes to bit 7, so a group where only row yy+2
                // is dark gives 0x20.
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    /**
     * 根据一个RGB颜色值计算灰度值，再计算是否小于127，不小于则为白色，返回false
     *
     * @param col 像素点RGB颜色值
     * @return 白色或透明返回false，其它颜色返回true
     */
    public static boolean shouldPrintColor(int col) {
        if(((col >> 24) & 0xff) != 0xff) {//ARGB的透明度值为0xff不透明
            return false;
        }
        int r = (col >> 16) & 0xff;
        int g = (col >> 8) & 0xff;
        int b = col & 0xff;

        // Gray 128 gives 128.0 and stays white, gray 100 gives 100 and prints, and pure red gives
        // about 76 and prints.
        return r * 0.299 + g * 0.587 + b * 0.114 < 127;
    }

    //store the image
    public void storeImage(Bitmap image) {
        File pictureFile = getOutputMediaFile();
        // Failures are only logged and never thrown.
        if (pictureFile == null) {
            Log.d(TAG,
                    "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // The quality value 90 is ignored for PNG.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    public File getOutputMediaFile(){
        File mediaStorageDir = new File("/data/data/tallerex.elio.vrpdriver");
        // Returns null only when the directory is missing and cannot be made; the file itself is
        // not created here.
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        File mediaFile;
        String mImageName="bitmap.jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

}
