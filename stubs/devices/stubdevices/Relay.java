package stubdevices;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ShopServer;

/**
 * Stand-in for the relay at ScaleConstants.NETTY_SERVER_HOST:7820 that carries commands to 4G
 * scales, and for the 4G scales plugged into it, which can't be had here. It listens on
 * 127.0.0.1:7820, speaks the frames of {@link ShadowNettyProtocolNative} ended by 0D 0A, logs the
 * app in with a live session of the stand-in server (token and the key derived from its login key),
 * tells whether a scale bound to the shop is online, and hands transpond frames to that scale:
 * 29 53, three ASCII hex digits of length, two of command, the token, the data, two of checksum.
 * Start it with {@link #start()}, stop it with {@link #close()}; it keeps nothing in static fields.
 */
public class Relay implements AutoCloseable {
    public static final int PORT = 7820;

    /** A 4G scale plugged into the relay: what it was sent, by command. */
    public static class NetScale {
        public final String imei;
        public final Map<String, List<String>> received = new LinkedHashMap<>();

        NetScale(String imei) {
            this.imei = imei;
        }

        public synchronized List<String> get(String cmd) {
            return received.computeIfAbsent(cmd, k -> new ArrayList<>());
        }
    }

    private static final Map<String, String> COMMANDS = new LinkedHashMap<>();

    static {
        COMMANDS.put("20", "syncGood");
        COMMANDS.put("21", "syncGoodRet");
        COMMANDS.put("22", "loginMobileScale");
        COMMANDS.put("23", "configWifi");
        COMMANDS.put("24", "textAd");
        COMMANDS.put("25", "pictureAd");
        COMMANDS.put("26", "order");
        COMMANDS.put("27", "syncDelGood");
        COMMANDS.put("28", "syncCustomer");
        COMMANDS.put("29", "syncPrint");
        COMMANDS.put("2A", "syncLabel");
    }

    public final Map<String, NetScale> online = new LinkedHashMap<>();
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket server;

    public synchronized NetScale plug(String imei) {
        return online.computeIfAbsent(imei, NetScale::new);
    }

    public void start() throws IOException {
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    synchronized (this) {
                        clients.add(s);
                    }
                    Thread c = new Thread(() -> serve(s), "relay-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Socket s : clients) {
                s.close();
            }
            clients.clear();
        }
    }

    private void serve(Socket socket) {
        ShopServer.Session session = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                byte[] b = buf.toByteArray();
                int off = 0;
                while (b.length - off >= 5) {
                    if (b[off] != 0x29 || b[off + 1] != 0x53) {
                        off++;
                        continue;
                    }
                    int len = Integer.parseInt(new String(b, off + 2, 3, StandardCharsets.US_ASCII), 16);
                    if (b.length - off < 7 + len) {
                        break;
                    }
                    JSONObject cmd = new JSONObject(new String(b, off + 5, len, StandardCharsets.UTF_8));
                    off += 7 + len;
                    if (cmd.getString("CMD").equals("appConnect")) {
                        session = login(cmd);
                        send(out, "{\"CMD\":\"appConnect\",\"RESULT\":" + (session != null ? 0 : 1) + "}");
                    } else if (session == null) {
                        return;
                    } else {
                        String reply = handle(session, cmd);
                        if (reply != null) {
                            send(out, reply);
                        }
                    }
                }
                buf.reset();
                buf.write(b, off, b.length - off);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // the app closed the connection
        } finally {
            synchronized (this) {
                clients.remove(socket);
            }
        }
    }

    /** The app's connections still open. */
    public synchronized int connections() {
        return clients.size();
    }

    private static ShopServer.Session login(JSONObject cmd) throws JSONException {
        ShopServer.Session session = ShopServer.sessions.get(cmd.getString("token"));
        if (session == null || session.key == null || session.key.length() < 86) {
            return null;
        }
        String k = session.key;
        String expected = k.substring(10, 12) + k.substring(5, 13) + k.substring(64, 86);
        return expected.equals(cmd.getString("key")) ? session : null;
    }

    private synchronized NetScale scaleOf(ShopServer.Session session, String imei) {
        for (ShopServer.Scale scale : ShopServer.scales.values()) {
            if (scale.scaleMac.equals(imei) && scale.sellerId == session.sellerId) {
                return online.get(imei);
            }
        }
        return null;
    }

    private String handle(ShopServer.Session session, JSONObject cmd) throws JSONException {
        switch (cmd.getString("CMD")) {
            case "heartBeat":
                return "{\"CMD\":\"heartBeat\"}";
            case "getDeviceStatus":
                return "{\"CMD\":\"getDeviceStatus\",\"online\":"
                        + (scaleOf(session, cmd.getString("scaleImei")) != null ? 1 : 0) + "}";
            case "transpond":
                NetScale scale = scaleOf(session, cmd.getString("scaleImei"));
                if (scale == null) {
                    return "{\"CMD\":\"transpond\",\"RESULT\":1}";
                }
                return toScale(scale, cmd.getString("data"));
            default:
                return null;
        }
    }

    /** The scale's side: checks the frame and keeps its data; answers 0 (done) or 1 (refused). */
    private static String toScale(NetScale scale, String hex) {
        String frame = new String(ShadowProtocolNative.unhex(hex), StandardCharsets.ISO_8859_1);
        // 29 53 | len(3) | code(2) | token(20) | data | checksum(2), the checksum over the hex of len..data
        String covered = hex.substring(4, hex.length() - 4);
        String code = frame.substring(5, 7);
        String name = COMMANDS.get(code);
        if (name == null) {
            return null;
        }
        boolean ok = Integer.parseInt(frame.substring(frame.length() - 2), 16)
                == ShadowNettyProtocolNative.checkSum(covered);
        if (ok) {
            List<String> list = scale.get(name);
            synchronized (scale) {
                list.add(hex.substring(4 + 2 * 25, hex.length() - 4));
            }
        }
        return "{\"CMD\":\"" + name + "\",\"RESULT\":" + (ok ? 0 : 1) + "}";
    }

    private static void send(OutputStream out, String json) throws IOException {
        // one write, frame and 0D 0A together: the app reads a reply with a single read
        byte[] f = ShadowNettyProtocolNative.frame(json);
        byte[] b = new byte[f.length + 2];
        System.arraycopy(f, 0, b, 0, f.length);
        b[f.length] = 0x0D;
        b[f.length + 1] = 0x0A;
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }
}
