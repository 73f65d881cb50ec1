// Stand-in for the Aclas terminal's service SDK (a device, not rebuilt): its init succeeds.
package cn.weipass.pos.sdk.impl;

import android.content.Context;

import cn.weipass.pos.sdk.LatticePrinter;
import cn.weipass.pos.sdk.Weipos;

public class WeiposImpl implements Weipos {

    private static final WeiposImpl INSTANCE = new WeiposImpl();

    public static Weipos as() {
        return INSTANCE;
    }

    @Override
    public void init(Context context, OnInitListener listener) {
        listener.onInitOk();
    }

    @Override
    public LatticePrinter openLatticePrinter() {
        return new LatticePrinter();
    }

    @Override
    public void destroy() {
    }
}
