package tallerex.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TransferPrintServiceTest {

    private static TransferPrintService create(String manufacturer, String printMode) {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("elio", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.printMode), printMode).commit();
        return Robolectric.setupService(TransferPrintService.class);
    }

    @Test
    public void anUnlicensedJobIsRefusedAndNotStarted() throws Exception {
        TransferPrintService service = create("SUNMI", "Orange");

        PrintJobInfo job = new Spooler(service).queue(service, Spooler.receipt("Obchod"));

        assertEquals("Tlačiareň elio: " + service.getString(R.string.wrong_license),
                ShadowToast.getTextOfLatestToast());
        assertEquals(PrintJobInfo.STATE_QUEUED, job.getState());
    }

    @Test
    public void onCreatePicksThePrinterByManufacturerAndMode() {
        // the built-in printer: SUNMI always, APOS in its mode
        for (String[] builtIn : new String[][]{{"SUNMI", "Bluetooth"}, {"Other", "Apos"}, {"alps", ""}}) {
            PrintTask task = Spooler.task(create(builtIn[0], builtIn[1]));
            assertNotNull(ReflectionHelpers.getField(task, "printer"));
            assertNull(ReflectionHelpers.getField(task, "mBluetoothAdapter"));
        }
        // Bluetooth: alps in Bluetooth mode, and any other device by default
        for (String[] bluetooth : new String[][]{{"alps", "Bluetooth"}, {"Other", ""}}) {
            PrintTask task = Spooler.task(create(bluetooth[0], bluetooth[1]));
            assertNull(ReflectionHelpers.getField(task, "printer"));
            assertNotNull(ReflectionHelpers.getField(task, "mBluetoothAdapter"));
        }
    }

    @Test
    public void onDestroyClosesTheOpenSocket() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Other");
        ServiceController<TransferPrintService> controller =
                Robolectric.buildService(TransferPrintService.class).create();
        TransferPrintService service = controller.get();
        Spooler spooler = new Spooler(service);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        PrintJob job = spooler.job(service, Spooler.receipt("Obchod"));
        job.start();
        Spooler.task(service).printBluetooth(job, "00:11:22:33:44:55", "", "", "", false, false, "", "", null);
        spooler.awaitEnd();
        assertTrue(socket.isConnected());

        controller.destroy();

        assertFalse(socket.isConnected());
    }
}
