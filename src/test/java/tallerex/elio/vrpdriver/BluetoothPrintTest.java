/*
 * Tests the Bluetooth ESC/POS path end to end under Robolectric. setUp pairs a printer at a fixed
 * address and routes its socket's output into an in-memory pipe. print builds a job from a receipt
 * PDF, calls PrintTask.printBluetooth, and then runs the main looper until the job is finished.
 * received drains the bytes that reached the pipe. Each test then checks those bytes, decoded as
 * CP852, or the job's state.
 */
package tallerex.elio.vrpdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/** Bluetooth ESC/POS printing, through PrintTask as TransferPrintService creates and calls it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {

    /**
     * The only bonded address; the unpaired-address test passes a different one.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The code page the printer is switched to, so expected text is encoded with it before it is
     * compared byte for byte.
     */
    private static final Charset CP852 = Charset.forName("CP852");

    private TransferPrintService service;
    private Spooler spooler;
    private BluetoothSocket socket;
    private PipedInputStream sink;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(TransferPrintService.class);
        spooler = new Spooler(service);
        socket = Spooler.pairedPrinterSocket(ADDRESS);
        // A 1 MiB buffer, so the printing side's writes do not block while nothing reads; the test
        // reads only after print has returned.
        sink = new PipedInputStream(1 << 20);
        // Everything PrintTask writes to this socket ends up in sink.
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
    }

    /**
     * Arguments after the job: target address, paper-width preference value, footer text, logo
     * file path, and the demo flag.
     */
    private PrintJob print(String address, String paperWidth, String footer, String logo, boolean demo)
            throws Exception {
        PrintJob job = spooler.job(service, Spooler.receipt("Obchod u Jána, s.r.o., Bratislava", "Rožok 2× 0,20 €", "SPOLU: 0,40 €"));
        job.start();
        Spooler.task(service).printBluetooth(job, address, paperWidth, footer, logo, demo, false, "", "", null);
        // a receipt completes the job, an unpaired address cancels it, the demo closes the socket it opened
        boolean connected = false;
        // At most 200 rounds of 50 ms, about ten seconds. The loop stops once the job leaves the
        // started state, or once a socket that was seen connected has disconnected, which is how
        // the demo ends while its job stays started.
        for (int i = 0; i < 200 && job.isStarted() && !(connected && !socket.isConnected()); i++) {
            Thread.sleep(50);
            // Runs work posted to the main looper, where job state changes take effect.
            Spooler.idle();
            // Stays true once set, so a later disconnect can be told apart from never connecting.
            connected |= socket.isConnected();
        }
        return job;
    }

    private byte[] received() throws Exception {
        // Reads only what is buffered now, so it must be called after print has returned.
        return sink.readNBytes(sink.available());
    }

    /**
     * Brute-force search that compares part against every offset of bytes; an empty part matches
     * at offset 0.
     */
    private static boolean contains(byte[] bytes, byte[] part) {
        for (int i = 0; i + part.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void receiptArrivesAsEscPosAndTheJobIsCompleted() throws Exception {
        PrintJob job = print(ADDRESS, "", "Ďakujeme\nDovidenia", "", false);

        byte[] bytes = received();
        // The stream opens with the PC852 code-page command, three bytes long.
        assertArrayEquals(EscCommands.SET_CODE_PAGE_PC852, Arrays.copyOf(bytes, 3));
        assertTrue(contains(bytes, "Obchod u Jána, s.r.o., Bratislava\n".getBytes(CP852)));
        assertTrue(contains(bytes, "Rožok 2× 0,20 €".getBytes(CP852)));
        // The footer's \n separators arrive as CRLF, and its last line also ends with CRLF.
        assertTrue(contains(bytes, "Ďakujeme\r\nDovidenia\r\n".getBytes(CP852)));
        // The drawer-opening command is the very last thing sent.
        assertArrayEquals(EscCommands.OPEN_DRAWER,
                Arrays.copyOfRange(bytes, bytes.length - EscCommands.OPEN_DRAWER.length, bytes.length));
        assertTrue(job.isCompleted());
    }

    @Test
    public void demoPrintsTheDemoReceiptAndLeavesTheJob() throws Exception {
        PrintJob job = print(ADDRESS, "", "", "", true);

        String text = new String(received(), CP852);
        assertTrue(text.contains("Skúsobná tlač, s.r.o."));
        assertTrue(text.contains("DPH REKAPITULÁCIA"));
        // The demo neither completes nor cancels the job, so it stays started.
        assertEquals(PrintJobInfo.STATE_STARTED, job.getInfo().getState());
    }

    @Test
    public void anUnpairedAddressConnectsNothingAndCancelsTheJob() throws Exception {
        PrintJob job = print("66:77:88:99:AA:BB", "", "", "", false);

        assertFalse(socket.isConnected());
        // No bytes at all were written.
        assertEquals(0, sink.available());
        assertTrue(job.isCancelled());
    }

    @Test
    public void aSlowPrinterConnectsAfterTheCallReturns() throws Exception {
        // Makes connect() wait until it is released.
        shadowOf(socket).blockConnect();
        // lets a call that waits for the connection return, so that the assertion below can fail
        AtomicBoolean released = new AtomicBoolean();
        // A daemon timer frees the connection after three seconds, so even a call that waits for
        // it cannot hang forever.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                released.set(true);
                shadowOf(socket).unblockConnect();
            }
        }, 3000);

        PrintJob job = spooler.job(service, Spooler.receipt("Obchod"));
        job.start();
        Spooler.task(service).printBluetooth(job, ADDRESS, "", "", "", false, false, "", "", null);

        // the call returned while the connection still waits
        assertFalse(released.get());
        // Releases the connection now instead of waiting for the timer.
        shadowOf(socket).unblockConnect();
        // Pumps the looper until printing finishes.
        spooler.awaitEnd();
        assertTrue(job.isCompleted());
    }

    @Test
    public void theLogoIsPrintedAsA24DotBitImage() throws Exception {
        File logo = File.createTempFile("logo", ".png");
        // An all-black 150×150 logo, so every dot of every column is set.
        Bitmap black = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        print(ADDRESS, "", "", logo.getPath(), false);

        byte[] bytes = received();
        // ESC * with mode 0x21, width 150 as low byte 150 and high byte 0, then the first column's
        // three bytes, all 0xFF because all 24 dots are black.
        assertTrue(contains(bytes, new byte[]{0x1B, 0x2A, 0x21, (byte) 150, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
    }

    @Test
    public void eightyMillimetrePaperGetsTheLongLine() throws Exception {
        // "eighty" is the stored value for the 80 mm choice, as MainActivityTest shows.
        print(ADDRESS, "eighty", "", "", false);

        String text = new String(received(), CP852);
        // Twenty-three box-drawing dashes with one space between each pair: the wide line.
        assertTrue(text.contains(String.join(" ", Collections.nCopies(23, "\u2500"))));
    }
}
