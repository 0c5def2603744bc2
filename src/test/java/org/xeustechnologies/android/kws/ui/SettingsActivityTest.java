/*
 * Checks the settings screen against the Settings class. Every key must have a preference, values
 * set through the preferences must be read back by Settings.create, and raw values written to the
 * KWS preferences must come back corrected. JUnit makes a new instance for each test, and so a new
 * activity.
 */
package org.xeustechnologies.android.kws.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xeustechnologies.android.kws.Settings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	private final SharedPreferences prefs = activity.getSharedPreferences(Settings.KWS, 0);

	@Test
	public void everySettingHasItsPreferenceAndReachesSettings() {
		String[] keys = { Settings.HOME, Settings.PORT, Settings.MAX_CONNECTIONS, Settings.DIR_LISTING, Settings.DIR_TARBALL, Settings.DISABLE_MIME, Settings.ENABLE_SSI,
				Settings.AUTHENTICATION, Settings.AUTH_USERNAME, Settings.AUTH_PASSWORD, Settings.LOG_TO_FILE, Settings.DYNAMIC_DNS, Settings.DYNAMIC_DNS_AUTO_UPDATE,
				Settings.DYN_DNS_USERNAME, Settings.DYN_DNS_PASSWORD, Settings.DYN_DNS_HOSTNAME, Settings.LOG_LEVEL, Settings.LOG_BUFFER, Settings.OVERWRITE_HTTP_LOGS, Settings.NOTIFY };
		for (String key : keys) {
			// The key is the failure message, naming the setting whose preference is missing.
			assertNotNull(key, activity.findPreference(key));
		}

		((EditTextPreference) activity.findPreference(Settings.PORT)).setText("9090");
		((CheckBoxPreference) activity.findPreference(Settings.DIR_LISTING)).setChecked(true);
		((CheckBoxPreference) activity.findPreference(Settings.DIR_TARBALL)).setChecked(true);
		((ListPreference) activity.findPreference(Settings.AUTHENTICATION)).setValue("2");
		((ListPreference) activity.findPreference(Settings.DYNAMIC_DNS)).setValue("1");
		((ListPreference) activity.findPreference(Settings.LOG_LEVEL)).setValue("3");
		((CheckBoxPreference) activity.findPreference(Settings.NOTIFY)).setChecked(false);

		// Settings.create reads what the preference objects just stored. An authentication type of
		// "2" also counts as authenticating.
		Settings settings = Settings.create(activity);
		assertEquals(9090, settings.getPort());
		assertTrue(settings.isDirListing() && settings.isDirTarball());
		assertTrue(settings.isAuthenticate());
		assertEquals(2, settings.getAuthType());
		assertEquals(1, settings.getDynamicDns());
		assertEquals(3, settings.getLogLevel());
		assertFalse(settings.isNotify());
		assertEquals("1.0", settings.getProductProperties().getProperty("version"));
	}

	private String store(String key, String value) {
		// The raw value is committed, and reading it back shows what the activity's correction
		// left in storage.
		prefs.edit().putString(key, value).commit();
		return prefs.getString(key, null);
	}

	@Test
	public void editedValuesAreCorrected() {
		// Maximum connections: empty, zero and non-numeric text fall back to 3, 25 is capped at
		// 20, and 7 is kept.
		assertEquals("3", store(Settings.MAX_CONNECTIONS, ""));
		assertEquals("3", store(Settings.MAX_CONNECTIONS, "0"));
		assertEquals("20", store(Settings.MAX_CONNECTIONS, "25"));
		assertEquals("7", store(Settings.MAX_CONNECTIONS, "7"));
		assertEquals("3", store(Settings.MAX_CONNECTIONS, "many"));
		// The log buffer becomes 200 both for 199 and for a number too large for an int.
		assertEquals("200", store(Settings.LOG_BUFFER, "199"));
		assertEquals("200", store(Settings.LOG_BUFFER, "99999999999"));
		// Port: 65536 is past the highest port, and blank or partly numeric text is rejected; each
		// gives 8080.
		assertEquals("8080", store(Settings.PORT, "65536"));
		assertEquals("8080", store(Settings.PORT, " "));
		assertEquals("8080", store(Settings.PORT, "80a"));
		assertEquals("80", store(Settings.PORT, "80"));
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Home: the differently cased /SDCard and an empty value both become the external storage
		// path, while another absolute path stays as written.
		assertEquals(sdcard, store(Settings.HOME, "/SDCard"));
		assertEquals(sdcard, store(Settings.HOME, ""));
		assertEquals("/data", store(Settings.HOME, "/data"));
	}
}
