/*
 * Unit tests for the byte-level helpers, run without Robolectric. They cover how text is written
 * with € signs, how byte 127 is dropped, how long horizontal lines are for each paper width, which
 * pixels print, and how an image is packed into 24-dot bands. Expected output is assembled from
 * CP852 bytes and EscCommands constants.
 */
package tallerex.elio.vrpdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/** The rules that ESC/POS printing rests on: EscHelper, ImageHelper and ByteHelper. */
public class EscPosHelpersTest {

    private static final Charset CP852 = Charset.forName("CP852");
    /**
     * The four bytes that writeWithEur emits in place of each €: ESC t 19 followed by 213.
     */
    private static final byte[] EUR = {0x1B, 't', 19, (byte) 213};
    /**
     * Opaque black and opaque white in ARGB.
     */
    private static final int DARK = 0xFF000000;
    private static final int LIGHT = 0xFFFFFFFF;

    /**
     * Joins the parts in argument order into one array.
     */
    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /**
     * Runs writeWithEur into a fresh buffer and returns exactly the bytes it wrote.
     */
    private static byte[] withEur(String data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EscHelper.writeWithEur(out, data);
        return out.toByteArray();
    }

    @Test
    public void writeWithEurSwitchesCodePageForEachEuroSign() throws Exception {
        // Text without € is just the code-page command followed by the CP852 bytes.
        assertArrayEquals(concat(EscCommands.SET_CODE_PAGE_PC852, "Čaj 1,00\n".getBytes(CP852)),
                withEur("Čaj 1,00\n"));
        // After the € block the text carries on without a second code-page command.
        assertArrayEquals(concat(EscCommands.SET_CODE_PAGE_PC852, "1,00 ".getBytes(CP852), EUR,
                        " spolu".getBytes(CP852), "\n".getBytes(CP852)),
                withEur("1,00 € spolu\n"));
        // Adjacent signs give two blocks back to back.
        assertArrayEquals(concat(EscCommands.SET_CODE_PAGE_PC852, "a".getBytes(CP852), EUR, EUR,
                        "b".getBytes(CP852), "\n".getBytes(CP852)),
                withEur("a€€b\n"));
        // A null stream must not throw, even when the text contains a €; the test fails if it
        // does.
        EscHelper.writeWithEur(null, "1,00 €");
    }

    @Test
    public void shortArrayDropsTheDeleteByte() {
        // Every 127 byte is removed and the rest keep their order.
        assertArrayEquals(new byte[]{1, 3}, EscHelper.shortArray(new byte[]{1, 127, 3}));
        byte[] plain = {1, 2, 3};
        // An array without 127 comes back with equal contents.
        assertArrayEquals(plain, EscHelper.shortArray(plain));
    }

    @Test
    public void horizontalLineFollowsPaperWidth() throws Exception {
        ByteArrayOutputStream narrow = new ByteArrayOutputStream();
        EscHelper.printHorizontalLine(narrow, "");
        ByteArrayOutputStream wide = new ByteArrayOutputStream();
        EscHelper.printHorizontalLine(wide, "eighty");

        // 16 and 23 dashes with single spaces between, each line set in 24-dot spacing
        assertEquals(3 + 31 + 2 + 2, narrow.size());
        assertEquals(3 + 45 + 2 + 2, wide.size());
        // Both lines begin with the 24-dot line-spacing command.
        assertArrayEquals(EscCommands.SET_LINE_SPACE_24, Arrays.copyOf(wide.toByteArray(), 3));
    }

    @Test
    public void onlyOpaqueDarkPixelsPrint() {
        assertTrue(ImageHelper.shouldPrintColor(DARK));
        assertFalse(ImageHelper.shouldPrintColor(LIGHT));
        // Mid grey counts as light and does not print.
        assertFalse(ImageHelper.shouldPrintColor(0xFF808080));
        // Fully transparent black does not print either, because alpha is checked.
        assertFalse(ImageHelper.shouldPrintColor(0x00000000));
    }

    @Test
    public void sliceTakesTopPixelAsHighBitAndPadsAShortBand() {
        // Indexed pixels[row][column]: ten rows, one column.
        int[][] pixels = new int[10][1];
        for (int[] row : pixels) {
            row[0] = LIGHT;
        }
        pixels[0][0] = DARK;
        pixels[9][0] = DARK;

        // Row 0 is bit 7 of byte 0 (0x80). Row 9 is 8 + 1, so bit 6 of byte 1 (0x40). Rows 10 to
        // 23 lie below the image and give zero.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0}, ImageHelper.recollectSlice(0, 0, pixels));
    }

    @Test
    public void imageBandsStartWithBitImageModeAndWidth() throws Exception {
        // All-zero ints are transparent, so no dot is set. The 30 rows need two bands: 24 rows and
        // then 6.
        int[][] pixels = new int[30][384];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageHelper.printImage(out, pixels);

        byte[] bytes = out.toByteArray();
        byte[] header = {0x1B, 0x2A, 0x21, (byte) 0x80, 0x01};
        // After three leading bytes comes ESC * 0x21 with width 384 = 0x80 + 0x01 × 256.
        assertArrayEquals(header, Arrays.copyOfRange(bytes, 3, 8));
        // Each band is its 5-byte header, 3 bytes per column and one trailing byte: 8 + 1152 + 1.
        int secondBand = 8 + 384 * 3 + 1;
        assertArrayEquals(header, Arrays.copyOfRange(bytes, secondBand, secondBand + 5));
        // Second band: 5 + 1152 + 1, followed by 2 closing bytes.
        assertEquals(secondBand + 5 + 384 * 3 + 1 + 2, bytes.length);
    }

    @Test
    public void concatBytesKeepsOrder() throws Exception {
        // First array first, then the second.
        assertArrayEquals(new byte[]{1, 2, 3}, ByteHelper.ConcatBytes(new byte[]{1}, new byte[]{2, 3}));
    }
}
