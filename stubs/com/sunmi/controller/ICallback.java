// Stand-in for the Sunmi terminal's printer SDK (a device, not rebuilt): the callback of V1Printer.
package com.sunmi.controller;

public interface ICallback {

    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);
}
