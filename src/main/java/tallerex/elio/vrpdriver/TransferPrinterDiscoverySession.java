/*
 * Offers a single receipt printer to Android's print system. When discovery starts, the session
 * gets a printer ID from the service under the local id "elio" and describes the printer as a 58
 * mm monochrome roll at 203 dpi with no margins. It then hands that one printer to the system
 * through addPrinters. The other callbacks have empty bodies, so the printer stays in the list
 * once it has been added.
 */
package tallerex.elio.vrpdriver;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The service creates this session; it starts holding no printers, and nothing is added until
 * onStartPrinterDiscovery runs.
 */
public class TransferPrinterDiscoverySession extends PrinterDiscoverySession {

    private static final String TAG = "TransferPrinterDiscoverySession";
    /**
     * Supplies the PrinterId and the printer's display name from the service's resources.
     */
    private final TransferPrintService mPrintService;

    public TransferPrinterDiscoverySession(TransferPrintService printService) {
        mPrintService = printService;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        Log.d(TAG, "onStartPrinterDiscovery()...");
        // The local id is the same on every call, so repeated discoveries give equal PrinterIds;
        // TransferPrinterDiscoverySessionTest compares against generatePrinterId("elio").
        PrinterId printerId = mPrintService.generatePrinterId("elio");

        // a receipt roll: 58 mm wide, as long as the receipt
        PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(printerId)
                .addMediaSize(new PrintAttributes.MediaSize("ROLL_58", "58 mm", 2283, 11693), true)
                .addResolution(new PrintAttributes.Resolution("R203", "203 dpi", 203, 203), true)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        // The media size above is given in mils: 2283 is about 58 mm wide and 11693 about 297 mm
        // tall. The list holds just this one printer.
        List<PrinterInfo> printers = new ArrayList<>();
        printers.add(new PrinterInfo.Builder(printerId,
                mPrintService.getString(R.string.printer_name), PrinterInfo.STATUS_IDLE)
                .setCapabilities(capabilities)
                .build());
        // Reports the printer to the system, which passes it on to the spooler's onPrintersAdded.
        addPrinters(printers);
    }

    /**
     * Empty, so stopping discovery neither removes the printer nor releases anything.
     */
    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onDestroy() {
    }
}
