/*
 * Stand-in for the maker's server api.vendor.example, which can't be had here: HTTP on port 80, the
 * same over HTTPS on port 443 and the lock-report receiver on UDP 43708, all on 127.0.0.1
 * (stubs/hosts maps the name there, handed to the JVM as -Djdk.net.hosts.file). HTTPS shows the
 * self-signed certificate of server/vendor.p12; the JVM trusts it through server/trust.p12
 * (-Djavax.net.ssl.trustStore). Its data: stubs/server/ and the meter's serial and key in
 * stubs/meter.properties.
 *   /time                 the time text that HttpDownload.genSignUrl signs
 *   /challenge?id&time&code   the meter key of serial id, for a request signed as genSignUrl signs it
 *   /welcome?id&time&code     welcome.xml: image (its URL here), image_md5, url
 *   /update/version.txt   the newest version, then the URL of its apk (strCheckUpdateUrl)
 *   /<file>               the files of stubs/server/
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.galvinix.stubs.VendorServer
 */
package com.galvinix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    static final String HOST = "api.vendor.example";
    static VendorServer running;

    final File dir;
    final Properties meter;
    final Properties data;
    /** The newest version it announces. */
    public String version;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The lock reports received, decoded. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    VendorServer(File stubs) throws IOException {
        dir = new File(stubs, "server");
        meter = Meter.properties(new File(stubs, "meter.properties"));
        data = Meter.properties(new File(dir, "server.properties"));
        version = data.getProperty("version");
    }

    /** Starts the server of the stubs folder once in this JVM. */
    public static synchronized VendorServer start(File stubs) throws IOException {
        if (running != null)
            return running;
        VendorServer s = new VendorServer(stubs);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        http.createContext("/", s::serve);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(s.tls()));
        https.createContext("/", s::serve);
        https.start();
        DatagramSocket udp = new DatagramSocket(43708, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> s.receive(udp), "vendor-udp");
        t.setDaemon(true);
        t.start();
        running = s;
        return s;
    }

    /** TLS with the key and certificate of server/vendor.p12 (password: vendorpass). */
    SSLContext tls() throws IOException {
        char[] password = "vendorpass".toCharArray();
        try (FileInputStream in = new FileInputStream(new File(dir, "vendor.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = null;
        int code = 200;
        try {
            if (path.equals("/time")) {
                body = Long.toString(System.currentTimeMillis() / 1000).getBytes(StandardCharsets.US_ASCII);
            } else if (path.equals("/challenge") || path.equals("/welcome")) {
                if (!signed(path, q)) {
                    code = 403;
                } else if (path.equals("/welcome")) {
                    byte[] image = Files.readAllBytes(new File(dir, data.getProperty("welcome.image")).toPath());
                    body = ("<welcome><image>http://" + HOST + "/" + data.getProperty("welcome.image") + "</image><image_md5>"
                            + Meter.hex(MessageDigest.getInstance("MD5").digest(image)) + "</image_md5><url>"
                            + data.getProperty("welcome.url") + "</url></welcome>").getBytes(StandardCharsets.UTF_8);
                } else if (q.get("id").equalsIgnoreCase(meter.getProperty("serial"))) {
                    body = Meter.hex(meter.getProperty("key"));
                } else {
                    code = 404;
                }
            } else if (path.equals("/update/version.txt")) {
                body = (version + "\nhttp://" + HOST + "/" + data.getProperty("apk") + "\n").getBytes(StandardCharsets.US_ASCII);
            } else {
                File f = new File(dir, path.substring(1));
                if (!path.contains("..") && f.isFile() && !f.getName().endsWith(".properties"))
                    body = Files.readAllBytes(f.toPath());
                else
                    code = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        System.out.println("vendor server: " + ex.getRequestURI() + " -> " + code);
        requests.add(path);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), kv.substring(i + 1));
            }
        return q;
    }

    /** code: the first 4 bytes of MD5(salt, host and path, id, time), the salt being empty. */
    static boolean signed(String path, Map<String, String> q) throws Exception {
        if (q.get("id") == null || q.get("time") == null || q.get("code") == null)
            return false;
        byte[] md5 = MessageDigest.getInstance("MD5").digest((HOST + path + q.get("id") + q.get("time")).getBytes(StandardCharsets.UTF_8));
        return q.get("code").equalsIgnoreCase(Meter.hex(Arrays.copyOf(md5, 4)));
    }

    void receive(DatagramSocket udp) {
        byte[] buf = new byte[256];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String report = decode(Arrays.copyOf(p.getData(), p.getLength()));
                System.out.println("vendor server: lock report " + report);
                reports.add(report);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /** Undoes the XOR with the server name and reads MainActivity.sendLockTpInfo's fields. */
    static String decode(byte[] b) {
        byte[] key = HOST.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < b.length; i++)
            b[i] ^= key[i % key.length];
        if (b.length != 30)
            return "bad report, " + b.length + " bytes";
        return String.format("sn=%s lnb=%d/%d sat=%.1f%s 22k=%d tp=%d/%d/%d", Meter.hex(Arrays.copyOfRange(b, 9, 17)),
                u16(b, 17), u16(b, 19), u16(b, 21) / 10.0, b[23] == 0 ? "E" : "W", b[24], u16(b, 26), b[25], u16(b, 28));
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    public static void main(String[] args) throws IOException {
        start(new File("stubs"));
        System.out.println("maker's server stand-in on http://127.0.0.1:80, https://127.0.0.1:443 and udp 127.0.0.1:43708");
    }
}
