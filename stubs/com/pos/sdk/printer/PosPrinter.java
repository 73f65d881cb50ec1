// Stand-in for the P2000/M500 terminal's printer SDK (a device, not rebuilt): it logs, under its
// own name, what the built-in printer would print, and calls the listener back as the terminal does.
package com.pos.sdk.printer;

import android.graphics.Bitmap;
import android.util.Log;

import com.basewin.aidl.OnPrinterListener;

public class PosPrinter {

    private static final String TAG = "PosPrinter";
    private Parameters parameters = new Parameters();

    public static class Parameters {

        public void setFontSize(int fontSize) {
        }

        public void setPrintAlign(int align) {
        }
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setPrintFont(String font) {
    }

    public void cleanCache() {
    }

    public void printText(String text) {
        Log.i(TAG, "printText: " + text);
    }

    public void print(String json, Bitmap[] bitmaps, OnPrinterListener listener) {
        listener.onStart();
        Log.i(TAG, "print: " + json);
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                Log.i(TAG, "print bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }
        listener.onFinish();
    }
}
