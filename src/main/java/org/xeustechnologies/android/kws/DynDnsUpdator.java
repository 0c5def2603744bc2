/*
 * Runs once per execution to keep a dynamic DNS hostname pointing at the device. It reads the
 * public IP from a lookup web service, skips the update when the IP equals the stored one and
 * Settings reports the same active dynamic DNS, and otherwise asks the provider from
 * DynamicDnsFactory to update the configured hostname. The IP is stored only after an update that
 * throws no DynamicDnsException, so a failed run is retried next time.
 */
package org.xeustechnologies.android.kws;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;
import org.xeustechnologies.android.kws.dd.DynamicDns;
import org.xeustechnologies.android.kws.dd.DynamicDnsException;
import org.xeustechnologies.android.kws.dd.DynamicDnsFactory;

public class DynDnsUpdator implements Runnable {
	private final Logger logger = LogManager.getLogger(DynDnsUpdator.class);
	private Context context;
	private Settings settings;

	public DynDnsUpdator(Context context, Settings settings) {
		this.context = context;
		this.settings = settings;
	}

	@Override
	public void run() {
		logger.info("Updating dynamic DNS...");

		String ip = getPublicIp();

		if(ip == null) {
			logger.info("DNS could not be updated, try again later.");
			return;
		}

		// If public IP has not changed then skip updating
		if(ip.equals(settings.getPublicIp()) && settings.isSameActiveDynamicDns()) {
			logger.info("DNS is up-to-date.");
			return;
		}

		// A null provider ends the run without storing the IP.
		DynamicDns dns = DynamicDnsFactory.create(context);

		if(dns != null) {
			try {
				dns.update(settings.getDynDnsHostname(), "");

				if(dns.getStatus() == DynamicDns.Status.GOOD) {
					logger.info("Dynamic DNS updated.");
				}else if(dns.getStatus() == DynamicDns.Status.NOCHG) {
					logger.info("DNS is up-to-date (nochg).");
				}

				// store public ip
				settings.setPublicIp(ip);
				// This runs for every status that returns without an exception, including statuses
				// other than GOOD and NOCHG, which are not logged.
				settings.updateDynamicDnsSettings(context);
			}catch(DynamicDnsException t) {
				logger.info("Dynamic DNS ERROR: " + t.getMessage());
			}
		}

	}

	/**
	 * Returns the response's first line as sent, null for an empty body, or null on any
	 * IOException, including the 3000 ms connect or read timeout.
	 */
	public String getPublicIp() {
		String line = null;

		try {
			URL url = new URL("http://ip-lookup.example/tools/ip.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setDoInput(true);
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try {
				// only the first line is read
				line = br.readLine();
			}finally {
				br.close();
			}
		}catch(IOException e) {
			line = null;
		}

		return line;
	}
}
