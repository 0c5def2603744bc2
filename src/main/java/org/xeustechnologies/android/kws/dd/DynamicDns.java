/*
 * Sends one dynamic DNS update as an HTTPS GET with Basic authentication, reads the whole response
 * body, and turns its leading keyword into a Status or a DynamicDnsException. The credentials and
 * uri must be set, through the three-argument constructor or the setters, before update() is
 * called. Extra headers stored with addHeader() go out with every later request. The status field
 * is shared between update() and getStatus(). A successful update sets it to GOOD or NOCHG, and
 * any failure throws while leaving the previous value in place.
 */
package org.xeustechnologies.android.kws.dd;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.calnevel.kws.utils.Base64;

public class DynamicDns {

    /**
     * Reply keywords, matched as prefixes of the trimmed body, so a reply such as "good" followed
     * by an address still counts as GOOD.
     */
    private final static String GOOD = "good";
    private final static String NOCHG = "nochg";
    private final static String NOHOST = "nohost";
    private final static String BADAUTH = "badauth";
    private final static String NUMHOST = "numhost";
    private final static String ABUSE = "abuse";
    private final static String _911 = "911";

    private String username;
    private String password;
    private String uri;
    private final Map<String, String> headers = new HashMap<String, String>();

    /**
     * Starts as ERROR and only changes when update() reads a "good" or "nochg" reply.
     */
    private Status status = Status.ERROR;

    public DynamicDns() {

    }

    public DynamicDns(String username, String password, String uri) {
        this();
        this.username = username;
        this.password = password;
        this.uri = uri;
    }

    public void update(String host, String ip) {
        try {
            URL url = new URL("https://" + uri + "/nic/update?hostname=" + host);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both limits are 3000 ms, so an unreachable server fails within a few seconds instead
            // of blocking the calling thread.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            //Support Basic Auth
            conn.addRequestProperty("Authorization", "Basic " + Base64.encode(username + ":" + password).trim());
            conn.addRequestProperty("User-Agent", "kWS contact@mail.example");
            // Custom headers are added after Authorization and User-Agent; addRequestProperty
            // appends values rather than replacing them.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.addRequestProperty(header.getKey(), header.getValue());
            }

            conn.setDoInput(true);
            // Reading the input stream is what actually sends the request; trimming drops the
            // trailing newline so the prefix checks below work.
            String res = doInput(conn).toString().trim();
            Log.d(getClass().getName(), res);

            // A reply matching none of these keywords neither throws nor changes status.
            if (res.startsWith(GOOD)) {
                status = Status.GOOD;
            } else if (res.startsWith(NOCHG)) {
                status = Status.NOCHG;
            } else if (res.startsWith(NOHOST)) {
                throw new DynamicDnsException("Host [" + host + "] not found");
            } else if (res.startsWith(BADAUTH)) {
                throw new DynamicDnsException("Invalid login credentials.");
            } else if (res.startsWith(NUMHOST)) {
                throw new DynamicDnsException("Too many hosts.");
            } else if (res.startsWith(ABUSE)) {
                throw new DynamicDnsException("Blocked for update abuse.");
            } else if (res.startsWith(_911)) {
                throw new DynamicDnsException("Could not perform update.");
            }
        } catch (FileNotFoundException ex) {
            // HttpURLConnection raises FileNotFoundException from getInputStream for a 404 reply,
            // which usually means the uri or path is wrong.
            throw new DynamicDnsException("Check dynamic DNS settings.");
        } catch (Throwable e) {
            // This also catches the DynamicDnsExceptions thrown above and rewraps them with the
            // same message, so callers see one exception type carrying only the text.
            throw new DynamicDnsException(e.getMessage());
        }
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Reads with the platform default charset in 2048-char chunks until end of stream; the finally
     * block closes the reader even when a read fails.
     */
    private StringBuffer doInput(URLConnection conn) throws IOException {
        Reader rd = new InputStreamReader(conn.getInputStream());
        StringBuffer buff = new StringBuffer();
        char bb[] = new char[2048];
        int nob = -1;
        try {
            while ((nob = rd.read(bb)) != -1) {
                buff.append(new String(bb, 0, nob));
            }
        } finally {
            rd.close();
        }
        return buff;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Returns the live map, so changes made through it affect every later update().
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String header, String value) {
        this.headers.put(header, value);
    }

    public enum Status {GOOD, NOCHG, ERROR}

}
