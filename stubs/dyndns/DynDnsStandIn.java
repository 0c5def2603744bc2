/*
 * Stand-in for the outside servers that the app's "Update DNS" calls, which can't be reached
 * here: the public-IP lookup (HTTP, port 80, GET /tools/ip.php answers the caller's address) and
 * a dynamic DNS provider (HTTPS, port 443, GET /nic/update?hostname=H with basic auth). It holds
 * an address for each host given and answers badauth, nohost, good <ip> or nochg <ip>.
 *
 * java stubs/dyndns/DynDnsStandIn.java KEYSTORE STOREPASS USER PASSWORD HOST...
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DynDnsStandIn {
	public static void main(String[] args) throws Exception {
		char[] storePass = args[1].toCharArray();
		String account = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
		Map<String, String> addresses = new ConcurrentHashMap<>();
		for (int i = 4; i < args.length; i++) {
			addresses.put(args[i], "");
		}

		HttpServer lookup = HttpServer.create(new InetSocketAddress(80), 0);
		lookup.createContext("/tools/ip.php", x -> reply(x, x.getRemoteAddress().getAddress().getHostAddress()));
		lookup.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(args[0]), storePass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, storePass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer provider = HttpsServer.create(new InetSocketAddress(443), 0);
		provider.setHttpsConfigurator(new HttpsConfigurator(ssl));
		provider.createContext("/nic/update", x -> {
			String query = String.valueOf(x.getRequestURI().getQuery());
			// Here a host is found only when the query begins with hostname=, and any other
			// parameter, such as myip, is ignored, so the stored address is always the caller's.
			// Dynamic DNS providers take parameters in any order and use myip when it is given.
			String host = query.startsWith("hostname=") ? query.substring(9).split("&")[0] : "";
			String ip = x.getRemoteAddress().getAddress().getHostAddress();
			if (!account.equals(x.getRequestHeaders().getFirst("Authorization"))) {
				reply(x, "badauth");
			} else if (!addresses.containsKey(host)) {
				reply(x, "nohost");
			} else if (ip.equals(addresses.put(host, ip))) {
				reply(x, "nochg " + ip);
			} else {
				System.out.println(host + " " + ip);
				reply(x, "good " + ip);
			}
		});
		provider.start();
		System.out.println("ready");
	}

	private static void reply(HttpExchange x, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
