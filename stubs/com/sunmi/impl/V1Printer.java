// Stand-in for the Sunmi terminal's printer SDK (a device, not rebuilt): it logs, under its own
// name, what the built-in printer would print, and reports each transaction as done.
package com.sunmi.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.sunmi.controller.ICallback;

public class V1Printer {

    private static final String TAG = "V1Printer";
    private ICallback callback;

    public V1Printer(Context context) {
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
        if (callback != null) {
            callback.onRunResult(true);
        }
    }

    public void setAlignment(int alignment) {
    }

    public void setFontSize(float fontSize) {
    }

    public void printText(String text) {
        Log.i(TAG, "printText: " + text);
    }

    public void printBitmap(Bitmap bitmap) {
        Log.i(TAG, "printBitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void lineWrap(int lines) {
        Log.i(TAG, "lineWrap: " + lines);
    }

    public void sendRAWData(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        Log.i(TAG, "sendRAWData: " + hex);
    }
}
