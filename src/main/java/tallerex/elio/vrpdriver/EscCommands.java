/*
 * Collects printer control sequences as byte arrays that the helper classes write unchanged to an
 * output stream. SELECT_BIT_IMAGE_MODE is not complete on its own, because printImage follows it
 * with a low and a high column-count byte.
 */
package tallerex.elio.vrpdriver;

public class EscCommands {

    /**
     * Declared as char, but as a constant below 0x80 it narrows into each byte array initializer
     * here without a cast.
     */
    public static final char ESC_CHAR = 0x1b;

    /**
     * 换行
     */
    public static final byte[] LINE_FEED = new byte[] {0x0A};

    /**
     * GS starts commands such as CUT_PAPER, in the same way ESC_CHAR starts the ESC sequences.
     */
    public static final char GS = 0x1d;
    /**
     * 走纸到切刀位置并切纸
     */
    public static final byte[] CUT_PAPER = new byte[] {GS, 0x56, 0x0};

    /**
     * 初始化打印机参数<br/>
     * 包括清除选择模式、重新设置行距
     */
    public static final byte[] INIT_PRINTER = new byte[] {ESC_CHAR, 0x40};

    /**
     * 选择位图模式，0x21表示24点双密度
     */
    public static final byte[] SELECT_BIT_IMAGE_MODE = new byte[] {ESC_CHAR, 0x2A, 0x21};

    /**
     * 设置行距
     */
    public static final byte[] SET_LINE_SPACE_24 = new byte[] {ESC_CHAR, 0x33, 24};

    /**
     * 恢复默认行距（1/6英寸）
     */
    public static final byte[] SET_LINE_SPACE_30 = new byte[] {ESC_CHAR, 0x32};

    public static final byte[] SET_NORMAL_MODE = new byte[] {ESC_CHAR, 0x2D, 0x31};


    public static final byte[] SET_BOLD_FONT = new byte[] {ESC_CHAR, 0x45, 1};

    public static final byte[] CANCEL_BOLD_FONT = new byte[]{ESC_CHAR, 0x45, 0};

    /**
     * writeWithEur sends this before the text it encodes as CP852.
     */
    public static final byte[] SET_CODE_PAGE_PC852 = new byte[] {ESC_CHAR, 't', 0x12};

    public static final byte[] ZERO_SPACING = new byte[]{ESC_CHAR, 32, 0};

    public static final byte[] EMPTY_AND_RESET = new byte[] {0x0C};

    public static final byte[] STANDARD_MODE = new byte[] {ESC_CHAR, 'S'};

    public static final byte[] RECOVER_ERROR = new byte[] {0x10, 0x05, 02};

    public static final byte[] PRINT_AND_FEED = new byte[] {ESC_CHAR, 0x4A, 0x0};

    public static final byte[] OPEN_DRAWER = new byte[] {ESC_CHAR, 'p', 0x0, 0x19, (byte) 0xFA};
}
