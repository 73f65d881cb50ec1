package tallerex.elio.vrpdriver;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that TransferPrintService reads, kept in the SharedPreferences file "elio".
 * SumUp's payment app is opened from here by handleSumUp's intent; the payment is SumUp's own.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("elio");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.preferences);
    }
}
