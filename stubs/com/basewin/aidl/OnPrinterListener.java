// Stand-in for the P2000/M500 terminal's printer SDK (a device, not rebuilt).
package com.basewin.aidl;

public interface OnPrinterListener {

    void onStart();

    void onFinish();

    void onError(int error, String msg);
}
