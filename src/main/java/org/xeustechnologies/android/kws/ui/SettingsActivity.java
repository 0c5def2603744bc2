/*
 * Preference screen stored in the shared preferences named Settings.KWS that checks each changed
 * value and overwrites invalid ones. It watches the connection limit, log buffer, port and home
 * directory. The listener is registered in onCreate and removed in onDestroy. Each commit from
 * inside the listener fires it again with the corrected value, which then passes the checks, so
 * the rewriting stops after one round.
 */
package org.xeustechnologies.android.kws.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;

import org.xeustechnologies.android.kws.R;
import org.xeustechnologies.android.kws.Settings;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(Settings.KWS);
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        SharedPreferences.Editor e = sharedPreferences.edit();

        // An empty or non-numeric value, or one below 1, resets to 3. Above 20 is capped at 20.
        if (key.equals(Settings.MAX_CONNECTIONS)) {
            String maxCons = sharedPreferences.getString(key, "").trim();
            // Allowing at most nine digits keeps parseInt below Integer.MAX_VALUE, since 999999999
            // still fits, so no overflow exception is possible.
            if (!maxCons.matches("\\d{1,9}")) {
                e.putString(key, Settings.DEFAULT_MC);
                e.commit();
            } else if (Integer.parseInt(maxCons) < Settings.MINIMUM_MC) {
                e.putString(key, Settings.DEFAULT_MC);
                e.commit();
            } else if (Integer.parseInt(maxCons) > Settings.MAXIMUM_MC) {
                e.putString(key, "" + Settings.MAXIMUM_MC);
                e.commit();
            }
        } else if (key.equals(Settings.LOG_BUFFER)) {
            String logBuffer = sharedPreferences.getString(key, "").trim();
            if (!logBuffer.matches("\\d{1,9}")) {
                e.putString(key, Settings.DEFAULT_LOG_BUFFER);
                e.commit();
            } else if (Integer.parseInt(logBuffer) < 200) {
                e.putString(key, Settings.DEFAULT_LOG_BUFFER);
                e.commit();
            }
        } else if (key.equals(Settings.PORT)) {
            String port = sharedPreferences.getString(key, "").trim();
            if (!port.matches("\\d{1,9}")) {
                e.putString(key, Settings.DEFAULT_PORT);
                e.commit();
            } else if (Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
                e.putString(key, Settings.DEFAULT_PORT);
                e.commit();
            }
        } else if (key.equals(Settings.HOME)) {
            // An empty home, or one whose lowercased value equals Settings.DEFAULT_HOME, is
            // replaced by the absolute path of external storage.
            if (sharedPreferences.getString(key, "").trim().equals("")
                    || sharedPreferences.getString(key, "").trim().toLowerCase().equals(Settings.DEFAULT_HOME)) {
                e.putString(key, Environment.getExternalStorageDirectory().getAbsolutePath());
                e.commit();
            }
        }
    }
}
