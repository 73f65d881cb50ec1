// Stand-in for the Aclas terminal's printer SDK (a device, not rebuilt).
package cn.weipass.pos.sdk;

public interface IPrint {

    enum Gravity { LEFT, CENTER }
}
