/*
 * Stand-in for the SDK's update server, which can't be had here: a small working replacement
 * for tests and the example, HTTPS on 127.0.0.1 and a free port, with a self-signed certificate
 * for the SDK's host names (upgrade.example, upgrade-dev.example) that keytool makes once per run.
 * The SDK's URLs reach it through a CONNECT tunnel set as the JVM's HTTPS proxy; useAsProxy() sets
 * that proxy and trusts the certificate.
 *
 * It is given its apps (auth id and key) and a releases folder, <releases>/<unique_key>/<code>.apk.
 * POST /service/get_version.do answers the version check, encrypted as the SDK expects; download
 * links serve a release, or a bsdiff patch from the client's release to the newest, until they
 * expire (then {"code":2005}).
 */
package updateserver;

import cn.dradaria.upgrade.util.encode.crypto.AesCbc128;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class UpdateServer {
    private final File releases;
    private final long linkLifetimeMillis;
    private final Map<String, String> apps = new HashMap<String, String>();
    private final AesCbc128 aes = new AesCbc128();
    private static SSLContext tls;
    private HttpsServer server;
    private volatile boolean honourRange = true;
    private ServerSocket tunnel;

    public UpdateServer(File releases, long linkLifetimeMillis) {
        this.releases = releases;
        this.linkLifetimeMillis = linkLifetimeMillis;
    }

    public UpdateServer addApp(String authId, String authKey) {
        apps.put(authId, authKey);
        return this;
    }

    /** Starts the HTTPS server and its tunnel; returns the tunnel's port. */
    public int start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/service/get_version.do", this::getVersion);
        server.createContext("/download/", this::download);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptTunnels, "update-server-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
        return tunnel.getLocalPort();
    }

    /** Points the JVM's HTTPS proxy at this server's tunnel and trusts its certificate. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    /** With false, Range is ignored and a download always gets the whole file (200). */
    public void honourRange(boolean honour) {
        honourRange = honour;
    }

    /** Stops serving; the proxy setting stays, so later requests find nothing listening. */
    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> relay(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT request with 200, then relays bytes both ways to the HTTPS server. */
    private void relay(Socket client) {
        try (Socket from = client; Socket to = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = from.getInputStream();
            // Unlike a real HTTPS proxy, the CONNECT target is never read: the request is skipped
            // up to its blank line (four CR or LF bytes in a row), and every tunnel goes to this
            // server whatever host the client names.
            for (int lineEnds = 0; lineEnds < 4; ) { // up to the request's empty line
                int b = in.read();
                if (b < 0) {
                    return;
                }
                lineEnds = b == '\r' || b == '\n' ? lineEnds + 1 : 0;
            }
            from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException e) {
                    // the tunnel ends with either side
                }
            }).start();
            to.getInputStream().transferTo(from.getOutputStream());
        } catch (IOException e) {
            // the tunnel ends with either side
        }
    }

    /** A TLS context with a new self-signed certificate for the SDK's host names, made by keytool. */
    private static synchronized SSLContext tls() {
        if (tls == null) {
            try {
                File store = File.createTempFile("update-server", ".p12");
                store.delete();
                char[] password = "changeit".toCharArray();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                        "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "2", "-dname", "CN=upgrade.example",
                        "-ext", "SAN=dns:upgrade.example,dns:upgrade-dev.example")
                        .redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool: " + output);
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password);
                }
                store.delete();
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                keyManagers.init(keys, password);
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry("server", keys.getCertificate("server"));
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                trustManagers.init(trusted);
                tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return tls;
    }

    private void getVersion(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()),
                StandardCharsets.UTF_8));
        String authId = form.get("auth_token_id");
        String authKey = authId == null ? null : apps.get(authId);
        Map<String, String> query;
        try {
            if (authKey == null) {
                throw new IllegalArgumentException("unknown auth_token_id");
            }
            query = parseForm(aes.cbc_decrypt(fit16(authKey), fit16(authId),
                    String.valueOf(form.get("format_data_result"))));
        } catch (Exception e) {
            send(exchange, 600, "text/plain", URLEncoder.encode("refused: " + e.getMessage(), "UTF-8")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            answer(reply, query, "https://" + exchange.getRequestHeaders().getFirst("Host"));
            String stamp = String.format("%08d", System.currentTimeMillis() / 1000 % 100000000L);
            String body = aes.cbc_encrypt(fit16(authKey), fit16(authId), stamp + reply);
            send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(JSONObject reply, Map<String, String> query, String host) throws Exception {
        String uniqueKey = query.get("unique_key");
        String versionCode = query.get("version_code");
        String checkSum = query.get("check_sum");
        if (isEmpty(uniqueKey)) {
            reply.put("code", 2001).put("message", "unique_key is empty");
            return;
        }
        if (isEmpty(versionCode)) {
            reply.put("code", 2002).put("message", "version_code is empty");
            return;
        }
        if (isEmpty(checkSum)) {
            reply.put("code", 2003).put("message", "check_sum is empty");
            return;
        }
        File[] apks = new File(releases, uniqueKey).listFiles((dir, name) -> name.matches("\\d+\\.apk"));
        int newest = -1;
        for (File apk : apks == null ? new File[0] : apks) {
            newest = Math.max(newest, code(apk));
        }
        if (newest <= Integer.parseInt(versionCode)) {
            reply.put("code", 2004).put("message", "no newer version");
            return;
        }
        File newApk = new File(releases, uniqueKey + "/" + newest + ".apk");
        JSONObject data = new JSONObject();
        data.put("update", true);
        data.put("version", String.valueOf(newest));
        data.put("upgrade_time", String.valueOf(newApk.lastModified() / 1000));
        data.put("upgrade_content", "Release " + newest);
        data.put("check_sum_new", md5(Files.readAllBytes(newApk.toPath())));
        data.put("from_version_code", versionCode);
        data.put("to_version_code", String.valueOf(newest));
        data.put("is_force", false);
        String file = newest + ".apk";
        for (File apk : apks) {
            byte[] old = Files.readAllBytes(apk.toPath());
            if (code(apk) < newest && md5(old).equalsIgnoreCase(checkSum)) {
                file = code(apk) + "-" + newest + ".patch";
                data.put("check_sum_patch", md5(patch(old, newApk)));
            }
        }
        long expires = System.currentTimeMillis() + linkLifetimeMillis;
        data.put("apk_url", host + "/download/" + uniqueKey + "/" + file + "?expires=" + expires);
        reply.put("code", 0).put("data", data);
    }

    private void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String expires = query == null ? null : parseForm(query).get("expires");
        if (expires == null || Long.parseLong(expires) < System.currentTimeMillis()) {
            send(exchange, 200, "application/json", new JSONObject(Map.of("code", 2005,
                    "message", "download link expired")).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length > 2 && !new File(releases, path[2]).isDirectory()) {
            send(exchange, 200, "application/json", new JSONObject(Map.of("code", 2001,
                    "message", "unknown unique_key")).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = null;
        try {
            String name = path[3];
            if (name.endsWith(".patch")) {
                String[] codes = name.substring(0, name.length() - 6).split("-");
                body = patch(Files.readAllBytes(new File(releases, path[2] + "/" + codes[0] + ".apk").toPath()),
                        new File(releases, path[2] + "/" + codes[1] + ".apk"));
            } else if (name.matches("\\d+\\.apk")) {
                body = Files.readAllBytes(new File(releases, path[2] + "/" + name).toPath());
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (honourRange && range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            byte[] rest = new byte[body.length - from];
            System.arraycopy(body, from, rest, 0, rest.length);
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            send(exchange, 206, "application/ausp", rest);
        } else {
            send(exchange, 200, "application/ausp", body);
        }
    }

    private static byte[] patch(byte[] old, File newApk) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(old, Files.readAllBytes(newApk.toPath()), out);
        return out.toByteArray();
    }

    private static int code(File apk) {
        return Integer.parseInt(apk.getName().substring(0, apk.getName().length() - 4));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    /** Cuts or zero-pads to 16 characters, as the SDK does with its key and iv. */
    private static String fit16(String value) {
        StringBuilder fitted = new StringBuilder(value.length() > 16 ? value.substring(0, 16) : value);
        while (fitted.length() < 16) {
            fitted.append('0');
        }
        return fitted.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
