/*
 * Main screen that starts and stops KwsService with a toggle button and shows the server log. Log
 * lines come from the shared KwsLogFactory buffer and its handler, and server state changes arrive
 * from StateManager. Those updates drive the toggle and an ongoing status-bar notification. Both
 * handlers are registered in onCreate and removed in onDestroy. The options menu clears logs,
 * starts a dynamic DNS update on a background thread, and opens settings, the about dialog or
 * store pages.
 */
package org.xeustechnologies.android.kws.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;
import org.xeustechnologies.android.kws.DynDnsUpdator;
import org.xeustechnologies.android.kws.KwsLogFactory;
import org.xeustechnologies.android.kws.KwsService;
import org.xeustechnologies.android.kws.R;
import org.xeustechnologies.android.kws.Settings;
import org.xeustechnologies.android.kws.StateManager;

public class KwsActivity extends Activity {

    private final Logger logger = LogManager.getLogger(KwsActivity.class);
    private EditText serverLog;
    private ToggleButton controlBtn;
    /**
     * Static, so the log buffer outlives any single activity instance and can be redisplayed when
     * the activity is recreated.
     */
    private static KwsLogFactory factory = new KwsLogFactory();
    private Settings settings;

    /**
     * Appends log lines posted under KwsLogFactory.LOG_KEY. It is bound to the creating (main)
     * thread, so the view is touched on the UI thread.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String m = msg.getData().getString(KwsLogFactory.LOG_KEY);
            if (m != null) {
                serverLog.append(m);
            }
        }
    };

    static {
        // Installed once per class load so every logger writes through the shared factory before
        // any instance is created.
        LogManager.setFactory(factory);
    }

    /**
     * Server state arrives under StateManager.STATE_KEY. Other codes change
     * nothing on the button and reach notification(), which ignores them.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // getInt yields 0 when the key is absent, so such a message matches neither case.
            int code = msg.getData().getInt(StateManager.STATE_KEY);
            switch (code) {
                case StateManager.SERVER_STARTED:
                    controlBtn.setChecked(true);
                    break;
                case StateManager.SERVER_STOPPED:
                    controlBtn.setChecked(false);
                    break;
            }

            if (settings.isNotify()) notification(code);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        serverLog = findViewById(R.id.ServerLogTxt);
        serverLog.setCursorVisible(false);

        controlBtn = findViewById(R.id.ControlServerBtn);
        controlBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (KwsService.isRunning()) {
                    stopServer();
                } else {
                    startServer();
                }
            }
        });

        // Syncs the toggle and the notification with a service that may already be running; unlike
        // uiHandler, this path ignores the notify setting.
        if (KwsService.isRunning()) {
            controlBtn.setChecked(true);
            notification(StateManager.SERVER_STARTED);
        } else {
            controlBtn.setChecked(false);
            notification(StateManager.SERVER_STOPPED);
        }

        // Restores earlier output from the buffer first, then subscribes so that new lines append
        // to it.
        serverLog.setText(factory.getBuffer());
        KwsLogFactory.addHandler(logHandler);

        // settings is assigned after this, but messages for uiHandler are only handled on this
        // thread once onCreate returns.
        StateManager.addHandler(uiHandler);

        settings = Settings.create(this);

        // The splash shows only when no log output has been buffered, for example on a fresh start
        // or after the logs were cleared.
        if (factory.getBuffer().toString().equals(""))
            showSplash();


    }

    @Override
    protected void onDestroy() {
        KwsLogFactory.removeHandler(logHandler);
        StateManager.removeHandler(uiHandler);
        super.onDestroy();
    }

    public void clearLogs() {
        serverLog.setText("");
        factory.clearBuffer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 to 6 must match the cases in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.clear_logs).setIcon(android.R.drawable.ic_menu_delete);

        menu.add(0, 1, 0, R.string.update_dns).setIcon(android.R.drawable.ic_menu_upload);

        menu.add(0, 2, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(0, 3, 0, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);

        menu.add(0, 4, 0, R.string.kwspro_title).setIcon(R.drawable.shopping);

        menu.add(0, 5, 0, R.string.kfsf_title).setIcon(R.drawable.shopping);

        menu.add(0, 6, 0, R.string.quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (settings.getDynamicDns() == 0 || !KwsService.isRunning()) {
            // getItem(1) picks the item by position, which is the DNS update item because it was
            // added second; updating needs the feature on and the server running.
            menu.getItem(1).setEnabled(false);
        } else {
            menu.getItem(1).setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 6, and any id not listed, falls to the default case and quits.
        switch (item.getItemId()) {
            case 0: //clear logs
                clearLogs();
                break;
            case 1: //update DNS
                updateDynamicDns();
                break;
            case 2: //settings
                showSettingsActivity();
                break;
            case 3: // about
                showAbout();
                break;
            case 4: //KWS Pro
                buyPro();
                break;
            case 5: //get KFS
                getKFS();
                break;
            default: //quit
                finish();
                break;

        }

        return true;
    }

    private void buyPro() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=org.xeustechnologies.android.kwspro"));
        startActivity(marketIntent);
    }

    private void getKFS() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.arklogik.fserve"));
        startActivity(marketIntent);
    }

    private void showSettingsActivity() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    private void showSplash() {
        LayoutInflater inflater = getLayoutInflater();
        // The toast_layout_root view is looked up in the current layout and passed as the parent.
        View layout = inflater.inflate(R.layout.splash,
                findViewById(R.id.toast_layout_root));

        ImageView image = layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.kws);
        TextView text = layout.findViewById(R.id.text);
        text.setText(R.string.splash_text);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about);

        View v = LayoutInflater.from(this).inflate(R.layout.about, null);
        builder.setView(v);

        builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    private void startServer() {
        // Reloads settings so that changes made in SettingsActivity take effect; logging is
        // re-initialised before the service starts so the service logs at the new level.
        settings = Settings.create(this);
        KwsLogFactory.initialize(KwsLogFactory.LogLevel.fromCode(settings.getLogLevel()), settings.isLogToFile(), settings.getLogBuffer());
        clearLogs();
        startService(new Intent(this, KwsService.class));

        // The automatic update starts right away on its own thread, without waiting for the
        // service to report SERVER_STARTED.
        if (settings.getDynamicDns() != 0 && settings.isDynDnsAutoUpdate()) updateDynamicDns();
    }

    /**
     * Only SERVER_STARTED and SERVER_STOPPED do anything here; both use the same id, so stopping
     * removes the notification that starting posted.
     */
    private void notification(int status) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int KWS_ID = 1;

        switch (status) {
            case StateManager.SERVER_STARTED:
                CharSequence tickerText = getResources().getString(R.string.server_started);
                CharSequence contentTitle = "KWS";
                Notification notification;

                // API levels up to ICE_CREAM_SANDWICH_MR1 use the Notification constructor, and
                // later levels use Notification.Builder.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    notification = new Notification(R.drawable.kwsn, tickerText, System.currentTimeMillis());
                    // Gives the content view those levels need; the intent is set below.
                    notification.setLatestEventInfo(this, contentTitle, tickerText, null);
                } else {
                    Notification.Builder nBuilder = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.kws)
                            .setContentTitle(contentTitle)
                            .setContentText(getResources().getString(R.string.server_started))
                            .setWhen(System.currentTimeMillis());

                    notification = nBuilder.build();

                }

                // Marks the notification as ongoing and keeps it from being cleared while the
                // server runs.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                // Reuses the intent that launched this activity so that tapping the notification
                // returns here.
                Intent notificationIntent = getIntent();
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                notification.contentIntent = contentIntent;

                // Cancelling first means a repeated start leaves exactly one notification.
                mNotificationManager.cancel(KWS_ID);
                mNotificationManager.notify(KWS_ID, notification);
                break;
            case StateManager.SERVER_STOPPED:
                mNotificationManager.cancel(KWS_ID);
                break;
        }
    }

    private void stopServer() {
        // The toggle is updated later, when StateManager reports SERVER_STOPPED.
        stopService(new Intent(this, KwsService.class));
    }

    private void updateDynamicDns() {
        // Each call starts a new thread so the network request stays off the UI thread.
        Thread ddt = new Thread(new DynDnsUpdator(this, settings));
        ddt.start();
    }
}
