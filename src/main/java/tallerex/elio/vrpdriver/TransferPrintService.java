/*
 * Runs as the Android print service that hands print jobs to a PrintTask. onCreate builds the
 * PrintTask with a Handler and sets up one transport based on the device maker and the saved print
 * mode. Each queued job is checked against a saved license flag. Its settings are then read from
 * the "elio" preferences, and it is started and routed by print mode to a PrintTask method.
 * Printer discovery goes to TransferPrinterDiscoverySession, and onDestroy closes the task's
 * socket.
 */
package tallerex.elio.vrpdriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

public class TransferPrintService extends PrintService {

    private static final String TAG = "TransferPrintService";
    private Handler mHandler;
    private PrintTask mPrintTask;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()...");

        String manufacturer = Build.MANUFACTURER;

        SharedPreferences sp = getApplicationContext().getSharedPreferences("elio", Context.MODE_PRIVATE);
        // The mode is read once here, so a later change of mode reaches onPrintJobQueued but does
        // not change the transport chosen.
        String printMode = sp.getString(getResources().getString(R.string.printMode), "");

        // new Handler() binds to the looper of the creating thread, which for a service's onCreate
        // is the main thread.
        mHandler = new Handler();
        mPrintTask = new PrintTask(this, mHandler);

        // && binds tighter than ||, so a SUNMI device always gets initOrange and an alps device
        // only when the mode is not Bluetooth; any other device with an unset or unknown mode gets
        // initBluetooth.
        if(manufacturer.equals("SUNMI") ||
                (manufacturer.equals("alps")) && !printMode.equals(getResources().getString(R.string.printModeBluetooth))) {
            mPrintTask.initOrange();
        } else if (printMode.equals(getResources().getString(R.string.printModeApos))) {
            mPrintTask.initApos();
        } else {
            mPrintTask.initBluetooth();
        }
    }

    @Override
    public void onPrintJobQueued(PrintJob printJob) {
        Log.d(TAG, "onPrintJobQueued()...");

        SharedPreferences sp = getApplicationContext().getSharedPreferences("elio", Context.MODE_PRIVATE);
        // A missing license flag counts as false, and the job is then left neither started nor
        // cancelled.
        if(!sp.getBoolean(getResources().getString(R.string.licenseActiv), false)) {
            Toast.makeText(getApplicationContext(), "Tlačiareň elio: " +
                            getResources().getString(R.string.wrong_license),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String printMode = sp.getString(getResources().getString(R.string.printMode), "");
        String footerText = sp.getString("zapati", "");
        String imageUrl = sp.getString("ImgUrl", "");
        // isP200 is used only by the P2000 and M500 modes, which make the same call.
        Boolean isP200 = sp.getBoolean("IsP200", false);
        Boolean demo = sp.getBoolean("demo", false);
        Boolean sumUp = sp.getBoolean("sumup", false);
        String ownerCompanyName = sp.getString("firma", "");
        String ownerCompanyAddress = sp.getString("adresa", "");

        // The job is started before the mode is matched. A mode matching no branch below cancels it.
        printJob.start();

        if(printMode.equals(getResources().getString(R.string.printModeBluetooth))) {
            // Only the Bluetooth mode reads the device address and paper width.
            String deviceAddress = sp.getString(getResources().getString(R.string.deviceAdress), "");
            String paperWidth = sp.getString(getResources().getString(R.string.paperWidth), "");
            mPrintTask.printBluetooth(printJob, deviceAddress, paperWidth, footerText, imageUrl, demo,
                    sumUp, ownerCompanyName, ownerCompanyAddress, null);
        } else if (printMode.equals(getResources().getString(R.string.printModeOrange))) {
            mPrintTask.printOrange(printJob, footerText, imageUrl, demo, sumUp, ownerCompanyName,
                    ownerCompanyAddress, null);
        } else if (printMode.equals(getResources().getString(R.string.printModeP2000))) {
            mPrintTask.printP2000(printJob, footerText, imageUrl, isP200, demo, sumUp);
        } else if (printMode.equals(getResources().getString(R.string.printModeM500))) {
            mPrintTask.printP2000(printJob, footerText, imageUrl, isP200, demo, sumUp);
        } else if (printMode.equals(getResources().getString(R.string.printModeAclas))) {
            try {
                mPrintTask.printAclas(printJob, footerText, imageUrl, demo, sumUp);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }  else if (printMode.equals(getResources().getString(R.string.printModeApos))) {
            mPrintTask.printApos(printJob, footerText, imageUrl, demo, sumUp, ownerCompanyName,
                    ownerCompanyAddress, null);
        } else {
            printJob.cancel();
        }
    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.d(TAG, "onCreatePrinterDiscoverySession()...");
        return new TransferPrinterDiscoverySession(this);
    }

    @Override
    public void onRequestCancelPrintJob(PrintJob printJob) {
        Log.d(TAG, "onRequestCancelPrintJob()...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()...");
        // mPrintTask is set in onCreate, so it exists whenever onCreate has run.
        mPrintTask.cancelSocket();
    }
}
