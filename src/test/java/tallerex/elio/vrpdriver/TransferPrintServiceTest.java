/*
 * Tests TransferPrintService as a whole. Queueing an unlicensed job is refused. onCreate picks the
 * printer for each maker and print mode. Destroying the service disconnects a socket that
 * Bluetooth printing left open.
 */
package tallerex.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class TransferPrintServiceTest {

    @Test
    public void anUnlicensedJobIsRefusedAndNotStarted() throws Exception {
        // No licence is stored, only the maker and the mode.
        TransferPrintService service = Spooler.create("SUNMI", "Orange");

        PrintJobInfo job = new Spooler(service).queue(service, Spooler.receipt("Obchod"));

        // The refusal is shown as a toast with the printer's name as prefix.
        assertEquals("Tlačiareň elio: " + service.getString(R.string.wrong_license),
                ShadowToast.getTextOfLatestToast());
        // Still queued: the job was never started.
        assertEquals(PrintJobInfo.STATE_QUEUED, job.getState());
    }

    @Test
    public void onCreatePicksThePrinterByManufacturerAndMode() {
        // the built-in printer: SUNMI always, APOS in its mode
        for (String[] builtIn : new String[][]{{"SUNMI", "Bluetooth"}, {"Other", "Apos"}, {"alps", ""}}) {
            PrintTask task = Spooler.task(Spooler.create(builtIn[0], builtIn[1]));
            // The built-in printer is set and no Bluetooth adapter is kept.
            assertNotNull(ReflectionHelpers.getField(task, "printer"));
            assertNull(ReflectionHelpers.getField(task, "mBluetoothAdapter"));
        }
        // Bluetooth: alps in Bluetooth mode, and any other device by default
        for (String[] bluetooth : new String[][]{{"alps", "Bluetooth"}, {"Other", ""}}) {
            PrintTask task = Spooler.task(Spooler.create(bluetooth[0], bluetooth[1]));
            assertNull(ReflectionHelpers.getField(task, "printer"));
            assertNotNull(ReflectionHelpers.getField(task, "mBluetoothAdapter"));
        }
    }

    @Test
    public void onDestroyClosesTheOpenSocket() throws Exception {
        // The maker is set by hand instead of through create(), because destroy later needs the
        // controller.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Other");
        ServiceController<TransferPrintService> controller =
                Robolectric.buildService(TransferPrintService.class).create();
        TransferPrintService service = controller.get();
        Spooler spooler = new Spooler(service);
        BluetoothSocket socket = Spooler.pairedPrinterSocket("00:11:22:33:44:55");
        PrintJob job = spooler.job(service, Spooler.receipt("Obchod"));
        job.start();
        // Printing finishes with the socket still connected, as asserted below.
        Spooler.task(service).printBluetooth(job, "00:11:22:33:44:55", "", "", "", false, false, "", "", null);
        spooler.awaitEnd();
        assertTrue(socket.isConnected());

        // Runs onDestroy.
        controller.destroy();

        assertFalse(socket.isConnected());
    }
}
