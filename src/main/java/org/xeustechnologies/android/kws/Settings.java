/*
 * Loads the server's user preferences from the private SharedPreferences store named KWS into
 * static fields and exposes them through getters on a Settings object. create must run before the
 * getters return loaded values. It reads every key once, applies defaults and derived rules, and
 * returns a new Settings. All instances share the same static values, so later preference edits
 * are not seen until create runs again. setPublicIp and updateDynamicDnsSettings form the write
 * path back: the first changes the in-memory IP, the second saves that IP and the current dynamic
 * DNS provider to the store.
 */
package org.xeustechnologies.android.kws;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.util.Properties;

// Singleton
public class Settings {

    /**
     * Name of the preferences file that both create and updateDynamicDnsSettings open.
     */
    public static final String KWS = "KWS";
    public static final String HOME = "home";
    public static final String PORT = "port";
    public static final String MAX_CONNECTIONS = "max_conn";
    public static final String DIR_LISTING = "dir_listing";
    public static final String DIR_TARBALL = "dir_tarball";
    public static final String DISABLE_MIME = "disable_mime";
    public static final String ENABLE_SSI = "enable_ssi";
    public static final String AUTHENTICATION = "authenticationType";
    public static final String AUTH_USERNAME = "auth_username";
    public static final String AUTH_PASSWORD = "auth_password";
    public static final String LOG_TO_FILE = "log_to_file";
    public static final String DYNAMIC_DNS = "dyn_dns_provider";
    public static final String ACTIVE_DYN_DNS = "active_dyn_dns_provider";
    public static final String DYNAMIC_DNS_AUTO_UPDATE = "dyn_dns_auto_update";
    public static final String DYN_DNS_USERNAME = "dyn_dns_username";
    public static final String DYN_DNS_PASSWORD = "dyn_dns_password";
    public static final String DYN_DNS_HOSTNAME = "dyn_dns_hostname";
    public static final String LOG_LEVEL = "log_level";
    public static final String LOG_BUFFER = "log_buffer";
    public static final String OVERWRITE_HTTP_LOGS = "http_log_override";
    public static final String PUBLIC_IP = "public_ip";
    public static final String NOTIFY = "notify";
    /**
     * Also a marker: a stored home equal to this value is swapped for the device's external
     * storage path in create.
     */
    public static final String DEFAULT_HOME = "/sdcard";
    public static final String DEFAULT_PORT = "8080";
    public static final String DEFAULT_MC = "3";
    public static final String DEFAULT_DYN_DNS = "0";
    /**
     * An AUTHENTICATION value equal to this turns authentication off in create.
     */
    public static final String DEFAULT_AUTH = "0";
    public static final String DEFAULT_LOG_LEVEL = "1";
    public static final String DEFAULT_LOG_BUFFER = "200";
    /**
     * Bounds for the connection count; create parses the stored value without applying them.
     */
    public static final int MAXIMUM_MC = 20;
    public static final int MINIMUM_MC = 1;

    // Internal settings
    private static String versionName = null;
    private static int versionCode = 0;

    // Settings
    private static String homeDir = null;
    /**
     * Numeric settings are kept in preferences as strings and parsed in create, so a stored value
     * that is not an integer makes create throw NumberFormatException.
     */
    private static int port;
    private static int maxConnections;
    private static boolean dirListing;
    private static boolean dirTarball;
    private static boolean disableMimeTypes;
    private static boolean ssi;
    private static boolean authenticate;
    private static int authType;
    private static String authUsername;
    private static String authPassword;
    private static boolean logToFile;
    private static int dynamicDns;
    private static boolean sameActiveDynamicDns;
    private static boolean dynDnsAutoUpdate;
    private static String dynDnsUsername;
    private static String dynDnsPassword;
    private static String dynDnsHostname;
    private static int logLevel;
    private static int logBuffer;
    private static boolean overwriteHttpLogs;
    private static String publicIp;
    private static boolean notify;
    private static Properties productProperties;
    /**
     * Reassigned by every create call, so it always refers to the most recently built object.
     */
    private static Settings settings = null;

    /**
     * Private so that create is the only way to get an instance, which guarantees the fields have
     * been loaded.
     */
    private Settings() {}

    public static Settings create(Context context) {
        // Load preferences
        SharedPreferences prefs = context.getSharedPreferences(KWS, Context.MODE_PRIVATE);

        // Initialize settings
        settings = new Settings();

        // Application version
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure versionName keeps its previous value (null on first load) and versionCode
            // stays 0.
            e.printStackTrace();
        }
        // Default directory configuration
        homeDir = prefs.getString(HOME, DEFAULT_HOME).trim();
        // The comparison trims and lowercases first, so " /SDCard " is also replaced by the
        // external storage path.
        if (homeDir.toLowerCase().equals(DEFAULT_HOME)) {
            homeDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        port = Integer.parseInt(prefs.getString(PORT, DEFAULT_PORT));
        // Maximum number of active connections
        maxConnections = Integer.parseInt(prefs.getString(MAX_CONNECTIONS, DEFAULT_MC));
        notify = prefs.getBoolean(NOTIFY, true);
        // Directory listing related settings
        dirListing = prefs.getBoolean(DIR_LISTING, false);
        // Depends on dirListing being assigned on the previous line: with listing off, tarball
        // download and the MIME option are forced to false whatever is stored.
        dirTarball = settings.isDirListing() && prefs.getBoolean(DIR_TARBALL, false);
        disableMimeTypes = settings.isDirListing() && prefs.getBoolean(DISABLE_MIME, false);
        ssi = prefs.getBoolean(ENABLE_SSI, false);
        // Authentication related settings
        authenticate = !prefs.getString(AUTHENTICATION, DEFAULT_AUTH).equals(DEFAULT_AUTH);
        authType = Integer.parseInt(prefs.getString(AUTHENTICATION, DEFAULT_AUTH));
        authUsername = prefs.getString(AUTH_USERNAME, "");
        authPassword = prefs.getString(AUTH_PASSWORD, "");
        // Dynamic DNS settings
        dynamicDns = Integer.parseInt(prefs.getString(DYNAMIC_DNS, DEFAULT_DYN_DNS));
        // Logging settings
        logToFile = prefs.getBoolean(LOG_TO_FILE, false);
        logLevel = Integer.parseInt(prefs.getString(LOG_LEVEL, DEFAULT_LOG_LEVEL));
        logBuffer = Integer.parseInt(prefs.getString(LOG_BUFFER, DEFAULT_LOG_BUFFER));
        overwriteHttpLogs = prefs.getBoolean(OVERWRITE_HTTP_LOGS, false);
        // Periodical auto-update administrative settings
        dynDnsAutoUpdate = prefs.getBoolean(DYNAMIC_DNS_AUTO_UPDATE, false);
        dynDnsUsername = prefs.getString(DYN_DNS_USERNAME, "");
        dynDnsPassword = prefs.getString(DYN_DNS_PASSWORD, "");
        dynDnsHostname = prefs.getString(DYN_DNS_HOSTNAME, "");
        // Must run after dynamicDns is read. True when the provider last saved by
        // updateDynamicDnsSettings matches the current one, e.g. DYNAMIC_DNS "1" with
        // ACTIVE_DYN_DNS "0" gives false until the next save writes "1".
        sameActiveDynamicDns = Integer.parseInt(prefs.getString(ACTIVE_DYN_DNS, DEFAULT_DYN_DNS)) == settings.getDynamicDns();
        publicIp = prefs.getString(PUBLIC_IP, "");
        // Product constants
        productProperties = new Properties();
        productProperties.setProperty("version", versionName);
        productProperties.setProperty("name", context.getString(R.string.main_title));
        productProperties.setProperty("copyright", context.getString(R.string.copyright));
        return settings;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public int getPort() {
        return port;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public boolean isDirListing() {
        return dirListing;
    }

    public boolean isDirTarball() {
        return dirTarball;
    }

    public boolean isDisableMimeTypes() {
        return disableMimeTypes;
    }

    public boolean isAuthenticate() {
        return authenticate;
    }

    public int getAuthType() {
        return authType;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public int getDynamicDns() {
        return dynamicDns;
    }

    public String getDynDnsHostname() {
        return dynDnsHostname;
    }

    public String getDynDnsUsername() {
        return dynDnsUsername;
    }

    public String getDynDnsPassword() {
        return dynDnsPassword;
    }

    public boolean isDynDnsAutoUpdate() {
        return dynDnsAutoUpdate;
    }

    public boolean isLogToFile() {
        return logToFile;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public int getLogBuffer() {
        return logBuffer;
    }

    public boolean isOverwriteHttpLogs() {
        return overwriteHttpLogs;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isSameActiveDynamicDns() {
        return sameActiveDynamicDns;
    }

    public String getPublicIp() {
        return publicIp;
    }

    /**
     * Changes only the shared in-memory value; it is written to preferences by
     * updateDynamicDnsSettings.
     */
    public void setPublicIp(String publicIp) {
        Settings.publicIp = publicIp;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isSsi() {
        return ssi;
    }

    public Properties getProductProperties() {
        return productProperties;
    }

    /**
     * Records the current public IP and provider as the active ones, so the next create sees
     * sameActiveDynamicDns true unless the provider preference changes.
     */
    public void updateDynamicDnsSettings(Context ctx) {
        // Load preferences and open them for edit
        SharedPreferences prefs = ctx.getSharedPreferences(KWS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PUBLIC_IP, publicIp);
        // Stored as a string to match how create reads ACTIVE_DYN_DNS with getString and parseInt.
        editor.putString(ACTIVE_DYN_DNS, "" + dynamicDns);
        sameActiveDynamicDns = true;
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
