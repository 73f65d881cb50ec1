/*
 * Checks MainActivity from both sides. Choosing entries on its preference screen stores values in
 * the "elio" file under the keys the service reads. A receipt printed with the SumUp flag starts
 * an activity that resolves to MainActivity.
 */
package tallerex.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.printservice.PrintJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void chosenSettingsLandInElioUnderTheServicesKeys() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Entries are chosen by their visible label, so the test does not depend on their order in
        // the list.
        ListPreference printMode = (ListPreference) activity.findPreference(activity.getString(R.string.printMode));
        printMode.setValueIndex(Arrays.asList(printMode.getEntries()).indexOf("Aclas"));
        ListPreference paperWidth = (ListPreference) activity.findPreference(activity.getString(R.string.paperWidth));
        paperWidth.setValueIndex(Arrays.asList(paperWidth.getEntries()).indexOf("80 mm"));
        ((CheckBoxPreference) activity.findPreference("sumup")).setChecked(true);

        SharedPreferences elio = activity.getSharedPreferences("elio", Context.MODE_PRIVATE);
        // What gets stored is the entry's value, not its label: Aclas becomes printModeAclas and
        // 80 mm becomes "eighty".
        assertEquals(activity.getString(R.string.printModeAclas), elio.getString(activity.getString(R.string.printMode), ""));
        assertEquals("eighty", elio.getString(activity.getString(R.string.paperWidth), ""));
        assertTrue(elio.getBoolean("sumup", false));
    }

    @Test
    public void aPrintedReceiptWithSumUpOpensMainActivity() throws Exception {
        // AsyncTasks run on the calling thread, so printing has finished by the time printOrange
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // SUNMI gets the built-in printer whatever the mode, as TransferPrintServiceTest checks.
        TransferPrintService service = Spooler.create("SUNMI", "");
        Spooler spooler = new Spooler(service);
        PrintJob job = spooler.job(service, Spooler.receipt("Obchod", "SPOLU: 0,40 €"));
        job.start();

        // The second boolean is true here, and it is the one that turns SumUp on.
        Spooler.task(service).printOrange(job, "", "", false, true, "", "", null);
        // Delivers the work posted to the main looper, including the activity start.
        Spooler.idle();

        // Takes the intent of the first activity started after printing and resolves it through
        // the package manager.
        Intent intent = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                service.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }
}
