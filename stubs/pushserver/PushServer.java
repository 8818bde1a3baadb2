/*
 * A small replacement of the push server, for running and testing the client on loopback only.
 * It is written from what the client code sends and reads; it is not the real server.
 * TCP (PushPackage framing): answers 1001 init, 1002 heartbeat, 1003 app state, 1004 tags, 1005 alias,
 * 1007 IM request, records 1006 receipts, and can push 1006 messages. HTTPS (port 443 by default, names mapped
 * to 127.0.0.1 by the test hosts file; the TLS key and its self-made certificate for the three names are in
 * pushserver.p12): server list, app list, click/receipt feedback, analytics, and a plain notification icon
 * for any path ending in .png.
 */
package pushserver;

import com.cocos.push.service.PushPackage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushServer {

    /** heartbeat interval handed out in the 1001 and 1002 strategy, in seconds */
    public volatile int interval = 60;

    /** when set, each package received and sent is printed here */
    public volatile java.io.PrintStream log;

    /** every package received, in order */
    public final List<PushPackage> packages = new CopyOnWriteArrayList<>();

    /** HTTP bodies per path (query string for GET, inflated text for /p) */
    private final Map<String, List<String>> http = new ConcurrentHashMap<>();

    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket tcp;
    private final HttpsServer web;
    private int pushSeq = 0;

    /** TCP on an ephemeral port, HTTPS on port 443. */
    public PushServer() throws IOException {
        this(0, 443);
    }

    public PushServer(int tcpPort, int httpsPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(lo, tcpPort));
        web = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(tls()));
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = "GET".equals(ex.getRequestMethod()) ? String.valueOf(ex.getRequestURI().getRawQuery())
                    : "/p".equals(path) ? inflate(body) : new String(body, StandardCharsets.UTF_8);
            http.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(text);
            print("<- HTTP " + ex.getRequestMethod() + " " + path + " " + text);
            String answer = "/api/push_intf".equals(path)
                    ? "{\"ret_code\":\"0\",\"list\":[{\"IP\":\"127.0.0.1\",\"Port\":" + getPort() + "}]}"
                    : "/p".equals(path) ? "" : "{\"ret_code\":0}";
            byte[] out = path.endsWith(".png") ? icon() : answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        web.start();
        Thread accept = new Thread(this::acceptLoop, "PushServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The server's TLS key and certificate, from pushserver.p12 (run from the project folder). */
    private static SSLContext tls() throws IOException {
        char[] password = "pushserver".toCharArray();
        try (InputStream in = new FileInputStream("stubs/pushserver/pushserver.p12")) {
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

    public int getPort() {
        return tcp.getLocalPort();
    }

    /** Bodies of the packages received with this command, in order. */
    public List<String> received(int msgId) {
        List<String> out = new ArrayList<>();
        for (PushPackage p : packages) {
            if (p.getMsgId() == msgId) {
                out.add(p.getData());
            }
        }
        return out;
    }

    /** What was sent to an HTTP path, in order. */
    public List<String> http(String path) {
        return http.getOrDefault(path, Collections.emptyList());
    }

    public Map<String, List<String>> httpPaths() {
        return http;
    }

    /** Clients connected now. */
    public int clientCount() {
        return clients.size();
    }

    /**
     * Pushes a 1006 message to every connected client. content is {"title","msg"}, {"appmsg"} or {"im":{..}};
     * options is the JSON text of the options (or null).
     */
    public void push(String appid, String pkg, String msgid, JSONObject content, String options) throws Exception {
        JSONObject body = new JSONObject().put("appid", appid).put("pkg", pkg).put("context", "ctx-" + msgid)
                .put("msg", new JSONObject().put("msgid", msgid).put("content", content));
        if (options != null) {
            body.put("options", options);
        }
        PushPackage pack = new PushPackage(1006, body.toString());
        synchronized (this) {
            pack.setSeq(++pushSeq);
        }
        for (Socket s : clients) {
            send(s, pack);
        }
    }

    public void stop() {
        web.stop(0);
        close(tcp);
        for (Socket s : clients) {
            close(s);
        }
        clients.clear();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "PushServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (;;) {
                PushPackage req = PushPackage.read(in);
                packages.add(req);
                print("<- " + req.getMsgId() + " seq=" + req.getSeq() + " " + req.getData());
                String answer = answer(req.getMsgId(), req.getData());
                if (answer != null) {
                    PushPackage reply = new PushPackage(req.getMsgId(), answer);
                    reply.setSeq(req.getSeq());
                    send(s, reply);
                }
            }
        } catch (Exception e) {
            // client gone or server stopped
        } finally {
            clients.remove(s);
            close(s);
        }
    }

    /** The reply body for a request, or null for none (1006 receipts, unknown commands). */
    String answer(int msgId, String data) throws Exception {
        JSONObject req = data == null || data.isEmpty() ? new JSONObject() : new JSONObject(data);
        JSONObject ok = new JSONObject().put("ret_code", 0).put("ret_msg", "ok");
        switch (msgId) {
            case 1001:
            case 1002:
                return ok.put("strategy", new JSONObject().put("interval", interval).put("timeout", 30).put("retrys", 3)).toString();
            case 1003:
                return ok.put("appid", req.optString("appid")).put("pkg", req.optString("pkg"))
                        .put("action", req.optString("action")).toString();
            case 1004: {
                JSONArray tags = req.optJSONArray("tags");
                return ok.put("cmd", req.optString("cmd")).put("pkg", req.optString("pkg"))
                        .put("appid", req.optString("appid")).put("succeed_tags", tags == null ? new JSONArray() : tags)
                        .put("failed_tags", new JSONArray()).toString();
            }
            case 1005:
                return ok.put("appid", req.optString("appid")).put("pkg", req.optString("pkg"))
                        .put("alias", req.optString("alias")).toString();
            case 1007:
                return ok.put("appid", req.optString("appid")).put("context", req.optString("context"))
                        .put("msgid", "im-" + System.nanoTime()).toString();
            default:
                return null;
        }
    }

    private void send(Socket s, PushPackage pack) {
        print("-> " + pack.getMsgId() + " seq=" + pack.getSeq() + " " + pack.getData());
        try {
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write(pack.toBytes());
                out.flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    private void print(String line) {
        java.io.PrintStream out = log;
        if (out != null) {
            out.println(String.format("%tT PushServer ", System.currentTimeMillis()) + line);
        }
    }

    /** A notification icon that a push names by URL (any path ending in .png): one solid square. */
    private static byte[] icon() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++) {
            image.setRGB(i % 32, i / 32, 0x1E88E5);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // not deflated: keep what came out
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
