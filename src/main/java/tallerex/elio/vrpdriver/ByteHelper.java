/*
 * Keeps a printer reset sequence and joins two byte arrays into a new array, with padArr's bytes
 * first.
 */
package tallerex.elio.vrpdriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteHelper {

    public static final byte[] ESC_INIT = new byte[] {EscCommands.ESC_CHAR, 0x40};

    /**
     * Either array may be empty; a null array throws.
     */
    public static byte[] ConcatBytes(byte[] padArr,byte[] dataArr) throws IOException {
        ByteArrayOutputStream shopBuffer = new ByteArrayOutputStream();
        shopBuffer.write(padArr);
        shopBuffer.write(dataArr);
        return shopBuffer.toByteArray();
    }

}
