// Stand-in for the Aclas terminal's printer SDK (a device, not rebuilt): it logs, under its own
// name, what the built-in printer would print.
package cn.weipass.pos.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class LatticePrinter implements IPrint {

    private static final String TAG = "LatticePrinter";

    public enum FontFamily { SONG }

    public enum FontSize { MEDIUM }

    public enum FontStyle { NORMAL }

    public void setLineSpacing(int spacing) {
    }

    public void writeData(byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02X", data[i]));
        }
        Log.i(TAG, "writeData: " + hex);
    }

    public void printImage(byte[] image, Gravity gravity) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        Log.i(TAG, "printImage: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + gravity);
    }

    public void printText(String text, FontFamily family, FontSize size, FontStyle style) {
        Log.i(TAG, "printText: " + text);
    }

    public void submitPrint() {
        Log.i(TAG, "submitPrint");
    }
}
