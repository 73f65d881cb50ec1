// Stand-in for the P2000/M500 terminal's service SDK (a device, not rebuilt): hands out the
// terminal's printer.
package com.basewin.services;

import android.content.Context;

import com.pos.sdk.printer.PosPrinter;

public class ServiceManager {

    private static final ServiceManager INSTANCE = new ServiceManager();
    private final PosPrinter printer = new PosPrinter();

    public static ServiceManager getInstence() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public PosPrinter getPrinter() {
        return printer;
    }
}
