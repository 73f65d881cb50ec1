/*
 * Plays the print spooler's side of the binder protocol against a real TransferPrintService under
 * Robolectric. The constructor binds the service and registers itself as its client. discover and
 * queue then drive discovery and job queueing through the binder, and the client callbacks record
 * the added printers and the job state in public fields that the tests read. Only one job is held
 * at a time: job() resets the shared PrintJobInfo and remembers the PDF that writePrintJobData
 * later copies to the service. Static helpers set the device maker and print mode, pair a
 * Bluetooth printer, build receipt PDFs and reach the service's PrintTask. The binder-driven
 * methods call idle so that work posted to the main looper runs.
 */
package tallerex.elio.vrpdriver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The print spooler's part: it talks to the service through its binder, as Android does. */
public class Spooler extends IPrintServiceClient.Stub {

    /**
     * Printers in the order the service added them. The list is never cleared, so a second
     * discover on the same Spooler appends them again.
     */
    public final List<PrinterInfo> printers = new ArrayList<>();
    /**
     * The single job, reused by every call to job(). getPrintJobInfos and getPrintJobInfo both
     * return it.
     */
    public final PrintJobInfo job = new PrintJobInfo();
    private final IPrintService service;
    private File pdf;

    public Spooler(PrintService printService) throws RemoteException {
        // Binding with the print-service action returns the service's binder, and asInterface
        // wraps it in the IPrintService calls.
        service = IPrintService.Stub.asInterface(
                printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        // Must come before any other call, because the service answers through this client.
        service.setClient(this);
        // Runs the client setup that the service posted to the main looper.
        idle();
    }

    public List<PrinterInfo> discover() throws RemoteException {
        // The session has to exist before discovery can start.
        service.createPrinterDiscoverySession();
        // An empty priority list.
        service.startPrinterDiscovery(new ArrayList<>());
        idle();
        return printers;
    }

    public PrintJobInfo queue(PrintService printService, File pdf) throws RemoteException {
        // Sets up the job and the PDF first; onPrintJobQueued then runs the service's own
        // handling, and an unlicensed job stays queued (TransferPrintServiceTest).
        job(printService, pdf);
        service.onPrintJobQueued(job);
        idle();
        return job;
    }

    /** A queued job as the service sees it, for the print paths that are tried behind the licence. */
    public PrintJob job(PrintService printService, File pdf) {
        // Remembered for writePrintJobData, which fails if no file has been set.
        this.pdf = pdf;
        // A fresh id on each call.
        job.setId(new PrintJobId());
        job.setLabel(pdf.getName());
        job.setState(PrintJobInfo.STATE_QUEUED);
        // The service builds its active jobs from getPrintJobInfos, which has this one job, so
        // index 0 is it. No onPrintJobQueued call is made, so the paths behind the licence can be
        // tried.
        return printService.getActivePrintJobs().get(0);
    }

    /** The service as Android starts it on a device of this maker, with this print mode set. */
    public static TransferPrintService create(String manufacturer, String printMode) {
        // Overwrites Build.MANUFACTURER for the whole process.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the mode is in place before onCreate reads it.
        context.getSharedPreferences("elio", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.printMode), printMode).commit();
        // setupService runs onCreate, where the print task picks its printer.
        return Robolectric.setupService(TransferPrintService.class);
    }

    /** Pairs a printer at this address; the socket is the one that PrintTask will connect. */
    public static BluetoothSocket pairedPrinterSocket(String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and has the device as its only bonded one.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(address);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The UUID is random, so only the socket object itself ties the test to PrintTask.
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** The PrintTask that the service created in onCreate. */
    public static PrintTask task(TransferPrintService printService) {
        // Reads the private field mPrintTask by reflection.
        return ReflectionHelpers.getField(printService, "mPrintTask");
    }

    /** Runs the main looper while the job is started, or ten seconds pass. */
    public void awaitEnd() throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds; it returns as soon as the job is no
        // longer started.
        for (int i = 0; i < 200 && job.getState() == PrintJobInfo.STATE_STARTED; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A receipt PDF made with iText, one paragraph a line. */
    public static File receipt(String... lines) throws Exception {
        // A new temporary file for each call; nothing here deletes it.
        File file = Files.createTempFile("receipt", ".pdf").toFile();
        Document document = new Document();
        // The writer has to be attached before the document is opened.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        // Built-in 10 pt Courier in CP1250 encoding, not embedded; CP1250 covers the Slovak
        // letters and the € in the test receipts.
        Font font = new Font(BaseFont.createFont(BaseFont.COURIER, BaseFont.CP1250, false), 10);
        for (String line : lines) {
            document.add(new Paragraph(line, font));
        }
        // Closing the document finishes the PDF.
        document.close();
        return file;
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        return Collections.singletonList(job);
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return job;
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        // Records whatever state the service sets and always reports success.
        job.setState(state);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        // Returns false whatever tag is given.
        return false;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        // the caller closes its end once this returns
        try {
            // Streams the remembered PDF to the service through the descriptor.
            Files.copy(pdf.toPath(), new FileOutputStream(fd.getFileDescriptor()));
        } catch (IOException e) {
            // Rethrown unchecked, because this interface method does not declare IOException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
    }

    @Override
    public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) {
    }

    @Override
    public void onPrintersAdded(ParceledListSlice added) {
        // Collects every printer the discovery session adds.
        printers.addAll(added.getList());
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice removed) {
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
    }
}
