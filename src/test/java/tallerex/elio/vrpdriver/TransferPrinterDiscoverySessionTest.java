/*
 * Checks discovery end to end. A Spooler binds the service, creates a discovery session and starts
 * it. The test then inspects the one printer reported back through onPrintersAdded: its ID from
 * the local id "elio", idle status, monochrome only, no margins, a roll taller than it is wide,
 * and 203 dpi.
 */
package tallerex.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferPrinterDiscoverySessionTest {

    @Test
    public void discoveryOffersTheElioPrinterWithItsCapabilities() throws Exception {
        TransferPrintService service = Robolectric.setupService(TransferPrintService.class);

        // Goes through the binder, as the system would, instead of calling the session directly.
        List<PrinterInfo> printers = new Spooler(service).discover();

        assertEquals(1, printers.size());
        PrinterInfo printer = printers.get(0);
        // Equal because the session builds the ID from the same local id.
        assertEquals(service.generatePrinterId("elio"), printer.getId());
        assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
        PrinterCapabilitiesInfo capabilities = printer.getCapabilities();
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.getColorModes());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, capabilities.getMinMargins());
        // A roll taller than wide: 2283 mils across against 11693 down.
        assertTrue(capabilities.getMediaSizes().get(0).getWidthMils() < capabilities.getMediaSizes().get(0).getHeightMils());
        // Horizontal resolution of 203 dpi.
        assertEquals(203, capabilities.getResolutions().get(0).getHorizontalDpi());
    }
}
