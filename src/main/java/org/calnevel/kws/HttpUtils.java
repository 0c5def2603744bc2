/*
 * Static helpers for HTTP handling: turning an ampersand-separated parameter string into a map,
 * percent-encoding a URI while keeping its slashes, finding a local IPv4 address and
 * reverse-resolving a host. The methods share no state, and the class implements KwsConstants to
 * use UTF_8 unqualified.
 */
package org.calnevel.kws;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HttpUtils implements KwsConstants {

	/**
	 * Null input gives null, not an empty map. Each "&" token is split on "=", so "a=1&b&c=2=3"
	 * yields a→1, b→"" and c→2, and text after a second "=" is dropped. A repeated key keeps its
	 * last value. Keys are trimmed only when a value follows them.
	 */
	public static Map<String, String> decodeParams(String params) throws InterruptedException, UnsupportedEncodingException {
		Map<String, String> p = new HashMap<>();
		if (params == null) {
			return null;
		}

		StringTokenizer st = new StringTokenizer(params, "&");
		while (st.hasMoreTokens()) {
			String[] kv = st.nextToken().split("=");
			if (kv.length > 1) {
				p.put(URLDecoder.decode(kv[0].trim(), UTF_8), URLDecoder.decode(kv[1], UTF_8));
			} else {
				p.put(URLDecoder.decode(kv[0], UTF_8), "");
			}
		}

		return p;
	}

	public static String encodeUri(String uri) throws UnsupportedEncodingException {
		String newUri = "";
		// Returning delimiters keeps each "/" as its own token, so slashes are never encoded.
		// Spaces become separate tokens for URLEncoder, so "/a b/c" becomes "/a+b/c".
		StringTokenizer st = new StringTokenizer(uri, "/ ", true);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("/")) {
				newUri += "/";
			} else {
				newUri += URLEncoder.encode(tok, UTF_8);
			}
		}
		return newUri;
	}

	/**
	 * Returns the first site-local, non-loopback IPv4 address, or null if none is found.
	 */
	public static String getLocalIp() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isSiteLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().indexOf(":") == -1) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Throwable e) {
		}

		return null;
	}

	public static String getRemoteHost(String ip) {
		try {
			// If the name cannot be resolved, the stack trace is printed and the input is returned
			// as given.
			ip = InetAddress.getByName(ip).getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return ip;
	}
}
