/*
 * Android Service that runs the kWS web server from the app's saved Settings. Each start command
 * reloads Settings, checks the home directory and port, builds the host and log Properties, starts
 * a new Kws and reports the result through StateManager. onDestroy shuts the server down. The
 * server is kept in a static field, so isRunning can be called without a service instance.
 */
package org.xeustechnologies.android.kws;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;
import org.calnevel.kws.HostConfig;
import org.calnevel.kws.Kws;

public class KwsService extends Service {
	private final Logger logger = LogManager.getLogger(KwsService.class);
	private final StateManager manager = StateManager.getInstance();
	private static Kws kws;
	private Settings settings = null;

	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Checks settings
	 * 
	 * @return
	 */
	private boolean validateSettings() {
		// validate path
		File home = new File(settings.getHomeDir());
		// Checks run in this order and stop at the first failure, each logged: the path exists, it
		// is a directory, the port is within 1-65535, and the port can be bound.
		if(!home.exists()) {
			logger.error("Error: Path [" + settings.getHomeDir() + "] does not exist");

			return false;
		}else if(!home.isDirectory()) {
			logger.error("Error: Path [" + settings.getHomeDir() + "] is not a directory.");

			return false;
		}
		// validate port
		else if(settings.getPort() >= 1 && settings.getPort() <= 65535) {
			// The port is tested by binding a ServerSocket and closing it at once; any IOException
			// from binding counts as the port being taken.
			ServerSocket ss = null;
			try {
				// validate socket binding
				ss = new ServerSocket(settings.getPort());
			}catch(IOException e) {
				logger.error("Error: Port [" + settings.getPort() + "] is already bound");

				return false;
			}finally {
				if(ss != null) {
					try {
						ss.close();
					}catch(IOException e) {
						logger.error("Error validating port: " + e.getMessage());
					}
				}
			}
		}else {
			logger.error("Error: Port [" + settings.getPort() + "] is out of range (1-65535)");

			return false;
		}

		return true;
	}

	/**
	 * Start kws
	 */
	private void start() {
		// Base config
		Properties props = new Properties();
		props.setProperty("kwsrc", "false");
		props.setProperty("port", settings.getPort() + "");
		props.setProperty("home", settings.getHomeDir());
		props.setProperty("dir.index", settings.isDirListing() + "");
		props.setProperty("dir.download", settings.isDirTarball() + "");
		// The mime value is the inverse of the disable setting.
		props.setProperty("mime", (!settings.isDisableMimeTypes()) + "");
		props.setProperty("auth", settings.isAuthenticate() + "");
		props.setProperty("request.pool", settings.getMaxConnections() + "");
		props.setProperty("request.timeout", "15000");
		props.setProperty("ssi", settings.isSsi() + "");

		// Authentication config
		if(settings.isAuthenticate()) {
			props.setProperty("auth.realm", "kWS Realm");
			// authType 1 selects basic; any other value selects digest.
			props.setProperty("auth.type", settings.getAuthType() == 1 ? "basic" : "digest");
			props.setProperty("auth.users", settings.getAuthUsername());
			// Only one user is configured: the password key is "auth.password." followed by that
			// user's name.
			props.setProperty("auth.password." + settings.getAuthUsername(), settings.getAuthPassword());
		}

		// Access, error logs config
		Properties root = new Properties();

		// These logs go to the same kws/logs directory that KwsLogFactory uses; one setting drives
		// both overwrite flags.
		root.setProperty("log.access", Environment.getExternalStorageDirectory().getAbsolutePath() + "/kws/logs/access.log");
		root.setProperty("log.error", Environment.getExternalStorageDirectory().getAbsolutePath() + "/kws/logs/error.log");
		root.setProperty("log.access.overwrite", settings.isOverwriteHttpLogs() + "");
		root.setProperty("log.error.overwrite", settings.isOverwriteHttpLogs() + "");

		List<HostConfig> hostConfigs = new ArrayList<HostConfig>();
		// The server gets a single host named "kws".
		hostConfigs.add(new HostConfig("kws", props));
		// A server from an earlier start is shut down before it is replaced.
		if(kws != null) {
			kws.shutdown();
		}
		kws = new Kws(hostConfigs, root, settings.getProductProperties());

		kws.start();
	}

	/**
	 * Stops kws
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the field makes isRunning return false after the service is destroyed.
		if(kws != null) {
			kws.shutdown();
			kws = null;
		}

		// SERVER_STOPPED is also what a failed start reports; SERVER_STARTED is set only after start
		// returns.
		manager.updateState(StateManager.SERVER_STOPPED);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The superclass result is returned unchanged.
		int res = super.onStartCommand(intent, flags, startId);

		// Settings are read again on each start command, so saved changes take effect on the next
		// start.
		settings = Settings.create(getApplicationContext());

		if(validateSettings()) {
			try {
				start();
				// SERVER_STARTED is reported only if start returns without throwing.
				manager.updateState(StateManager.SERVER_STARTED);
			}catch(Exception e) {
				// A failed start reports SERVER_STOPPED but does not stop the service.
				manager.updateState(StateManager.SERVER_STOPPED);
			}
		}else {
			// Stops only if startId is the latest request; onDestroy then shuts down and reports
			// SERVER_STOPPED.
			stopSelf(startId);
		}

		return res;
	}

	public static boolean isRunning() {
		// True only while a server exists and reports itself alive; false before the first start
		// and after onDestroy.
		return kws != null && kws.isAlive();
	}
}
