// Stand-in for the Aclas terminal's service SDK (a device, not rebuilt).
package cn.weipass.pos.sdk;

import android.content.Context;

public interface Weipos {

    interface OnInitListener {

        void onInitOk();

        void onError(String message);

        void onDestroy();
    }

    void init(Context context, OnInitListener listener);

    LatticePrinter openLatticePrinter();

    void destroy();
}
