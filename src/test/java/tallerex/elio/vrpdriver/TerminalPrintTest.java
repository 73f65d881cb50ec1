/*
 * Tests PrintTask's built-in terminal printer paths: Sunmi, P2000, Aclas and APOS. AsyncTasks run
 * inline. start creates the service for a maker and a mode, binds a Spooler, and starts a job on a
 * three-line receipt. Each test calls one print method, runs the main looper, and reads what the
 * printer reported through Robolectric's captured log for that printer's tag.
 */
package tallerex.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.printservice.PrintJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** The terminals' built-in printers, through PrintTask as TransferPrintService creates and calls it. */
@RunWith(RobolectricTestRunner.class)
public class TerminalPrintTest {

    private TransferPrintService service;
    private Spooler spooler;

    @Before
    public void setUp() {
        // Runs each AsyncTask on the calling thread, so printing is done by the time the print
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private PrintJob start(String manufacturer, String printMode) throws Exception {
        // A new service for each test, because the maker and the mode decide the printer in
        // onCreate.
        service = Spooler.create(manufacturer, printMode);
        spooler = new Spooler(service);
        PrintJob job = spooler.job(service, Spooler.receipt("Obchod u Jána, s.r.o., Bratislava", "Rožok 2× 0,20 €", "SPOLU: 0,40 €"));
        job.start();
        return job;
    }

    /**
     * Messages logged under the tag, in the order they were logged.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void orangePrintsTheReceiptOnTheSunmiPrinter() throws Exception {
        PrintJob job = start("SUNMI", "Orange");

        Spooler.task(service).printOrange(job, "Ďakujeme\nDovidenia", "", false, false, "", "", null);
        Spooler.idle();

        List<String> printed = logged("V1Printer");
        // Each receipt line goes to printText on its own, ending in \n.
        assertTrue(printed.contains("printText: Obchod u Jána, s.r.o., Bratislava\n"));
        assertTrue(printed.contains("printText: SPOLU: 0,40 €\n"));
        // Footer lines are printed one at a time as well.
        assertTrue(printed.contains("printText: Dovidenia\n"));
        assertTrue(job.isCompleted());
    }

    @Test
    public void orangePrintsTheDemoReceipt() throws Exception {
        PrintJob job = start("SUNMI", "Orange");

        Spooler.task(service).printOrange(job, "", "", true, false, "", "", null);
        Spooler.idle();

        assertTrue(logged("V1Printer").contains("printText: DPH REKAPITULÁCIA\n"));
        // The demo leaves the job started.
        assertTrue(job.isStarted());
    }

    @Test
    public void p2000SendsTheReceiptAsJson() throws Exception {
        PrintJob job = start("P2000", "P2000");

        Spooler.task(service).printP2000(job, "Ďakujeme\nDovidenia", "", true, false, false);
        Spooler.idle();

        // The whole receipt arrives as one JSON message, the first under that tag.
        String json = logged("PosPrinter").get(0);
        assertTrue(json.contains("\"content\":\"Obchod u Jána, s.r.o., Bratislava\\n\""));
        assertTrue(json.contains("\"content\":\"SPOLU: 0,40 €\\n\""));
        // The last footer line has no trailing \n.
        assertTrue(json.contains("\"content\":\"Dovidenia\""));
        assertTrue(job.isCompleted());
    }

    @Test
    public void aclasPrintsABitmapALine() throws Exception {
        PrintJob job = start("Aclas", "Aclas");

        Spooler.task(service).printAclas(job, "", "", false, false);
        Spooler.idle();

        List<String> printed = logged("LatticePrinter");
        int lines = 0;
        for (String message : printed) {
            // Counts only images of 350×30.
            lines += message.startsWith("printImage: 350x30") ? 1 : 0;
        }
        // the first line in two halves, the other two lines, and the footer
        assertEquals(5, lines);
        // Printing is submitted after the images.
        assertTrue(printed.contains("submitPrint"));
        assertTrue(job.isCompleted());
    }

    @Test
    public void aposSendsTheBluetoothLayoutToTheBuiltInPrinter() throws Exception {
        PrintJob job = start("APOS", "Apos");

        Spooler.task(service).printApos(job, "Ďakujeme\nDovidenia", "", false, false, "", "", null);
        Spooler.idle();

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (String message : logged("V1Printer")) {
            // Each message is the raw bytes in hex after the prefix, two characters per byte.
            String hex = message.substring("sendRAWData: ".length());
            for (int i = 0; i < hex.length(); i += 2) {
                raw.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        }
        String text = new String(raw.toByteArray(), Charset.forName("CP852"));
        // The stream starts with ESC t and page 0x12.
        assertTrue(text.startsWith("\u001Bt\u0012"));
        assertTrue(text.contains("Obchod u Jána, s.r.o., Bratislava\n"));
        // The match stops before the €, which goes out as a separate byte block rather than as
        // text.
        assertTrue(text.contains("Rožok 2× 0,20 "));
        // As on Bluetooth, the footer lines end with CRLF.
        assertTrue(text.contains("Ďakujeme\r\nDovidenia\r\n"));
        assertTrue(job.isCompleted());
    }
}
