/*
 * Writes text and a dashed separator to a printer stream as CP852 bytes. writeWithEur encodes the
 * text between euro signs, puts a fixed byte sequence at each euro sign, removes one 0x7F byte
 * with shortArray and ends with a newline. printHorizontalLine surrounds its separator with
 * line-spacing commands, so the default spacing is back afterwards.
 */
package tallerex.elio.vrpdriver;

import java.io.IOException;
import java.io.OutputStream;

public class EscHelper {

    /**
     * A null stream returns before anything is written, and null data throws at split.
     */
    public static void writeWithEur(OutputStream outputStream, String data) throws IOException {
        if(outputStream == null) {
            return;
        }
        //нужно учесть что бывает несколько подряд знаков €
        outputStream.write(EscCommands.SET_CODE_PAGE_PC852);

        // Limit -1 keeps trailing empty parts, so there is always one more part than euro signs;
        // for example, "12€€3" gives "12", "" and "3".
        String[] substrArr = data.split("\\\u20ac", -1);
        int lastIndex = 0;
        int currentIdx = 0;
        byte[] resArr = new byte[] {};
        byte[] code = new byte[] {EscCommands.ESC_CHAR, 't', 19, (byte) 213};

        //найдем индексы
        int[] indexes = new int[substrArr.length - 1];
        // currentIdx counts the matches here and is then reused inside the loop as the write
        // position in bufArr.
        currentIdx = 0;
        lastIndex = data.indexOf("\u20ac");
        while (lastIndex >= 0) {
            indexes[currentIdx] = lastIndex;
            currentIdx++;
            lastIndex = data.indexOf("\u20ac", lastIndex + 1);
        }

        for (int i = 0; i < indexes.length; i++) {
            int startPoint = 0;
            if(i > 0) startPoint = (indexes[i-1] + 1);
            // For "12€€3" the indexes are {2, 3}, which gives the segments "12" and "", each
            // followed by code, so consecutive euro signs are handled.
            byte[] subArr = data.substring(
                    startPoint, indexes[i]
            ).getBytes("CP852");
            currentIdx = 0;

            //создаем новый массив
            byte[] bufArr = new byte[resArr.length + subArr.length + code.length];

            //предыдущие данные
            if (resArr.length > 0) System.arraycopy(resArr, 0, bufArr, currentIdx, resArr.length);
            currentIdx += resArr.length;

            //текущие данные
            System.arraycopy(subArr, 0, bufArr, currentIdx, subArr.length);
            currentIdx += subArr.length;

            //код знака €
            System.arraycopy(code, 0, bufArr, currentIdx, code.length);

            resArr = bufArr;
            // Text after the last euro sign is appended once, after its code, and this substring
            // stops before the string's final character.
            if(i == (indexes.length - 1)) {
                if(data.length() > indexes[i] + 1) {
                    subArr = data.substring(
                            indexes[i] + 1, data.length() - 1
                    ).getBytes("CP852");
                    bufArr = new byte[resArr.length + subArr.length];
                    System.arraycopy(
                            resArr, 0, bufArr, 0, resArr.length
                    );
                    System.arraycopy(
                            subArr, 0, bufArr, resArr.length, subArr.length
                    );
                    resArr = bufArr;
                }
            }
        }

        // Only the euro path runs shortArray and adds a newline; plain text is written with no
        // line ending.
        if(indexes.length == 0) {
            outputStream.write(data.getBytes("CP852"));
        } else {
            resArr = shortArray(resArr);
            outputStream.write(resArr);
            outputStream.write(("\n").getBytes("CP852"));
        }
    }

    /**
     * Removes exactly one byte, the last 127 in the array, so {1,127,2,127} becomes {1,127,2};
     * with no 127 the same array comes back.
     */
    public static byte[] shortArray(byte[] inputArray) {
        int foundIndex = -1;
        for (int i = 0; i < inputArray.length; i++) {
            if(inputArray[i] == 127) foundIndex = i;
        }
        if(foundIndex == -1) return inputArray;

        byte[] bufByte = new byte[inputArray.length - 1];
        for (int i = 0; i < (inputArray.length - 1); i++) {
            bufByte[i] = inputArray[i < foundIndex ? i : i + 1];
        }

        return bufByte;
    }


    public static void printHorizontalLine(OutputStream outputStream, String paperWidth
    ) throws IOException {
        String separator = "\u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500";
        // Any value other than "eighty", including an empty one, keeps the 16-dash line, while
        // "eighty" gives 23 dashes; a null width throws.
        if (paperWidth.equals("eighty")) {
            separator = "\u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 " +
                    "\u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500 \u2500";
        }
        outputStream.write(EscCommands.SET_LINE_SPACE_24);
        outputStream.write(separator.getBytes("CP852"));
        outputStream.write(("\r\n").getBytes("CP852"));
        outputStream.write(EscCommands.SET_LINE_SPACE_30);
    }

}
