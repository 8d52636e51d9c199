/*
 * Stand-in Apple TV, a plain one for the tests and the example (a device is not rebuilt): it
 * listens on port 7000 of a given address, keeps what the AirPlay requests set (the URL, position,
 * rate and last photo) and answers GET /scrub and /playback-info with "key: value" lines. With a
 * password it asks for Digest authentication. Unless it is silent, it advertises itself as
 * "_airplay._tcp.local." through JmDNS under its name.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AppleTv {

    public static final int PORT = 7000;
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final InetAddress address;
    private final String name;
    private final String password;
    private final boolean silent;
    private final String nonce = new BigInteger(64, new SecureRandom()).toString(16);
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket server;
    private JmDNS jmDNS;

    /**
     * The duration is a fixed 120 s whatever URL is playing, where a real AirPlay receiver reports
     * the length of the media it has loaded.
     */
    public double duration = 120;
    public volatile String location;
    public volatile double position;
    public volatile double rate;
    public volatile byte[] photo;

    public AppleTv(String address, String name, String password, boolean silent) throws IOException {
        this.address = InetAddress.getByName(address);
        this.name = name;
        this.password = password;
        this.silent = silent;
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PORT));
        ServerSocket listening = server;
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    synchronized (clients) {
                        clients.add(client);
                    }
                    Thread serving = new Thread(() -> serve(client));
                    serving.setDaemon(true);
                    serving.start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        if (!silent) {
            jmDNS = JmDNS.create(address, name);
            jmDNS.registerService(ServiceInfo.create("_airplay._tcp.local.", name, PORT, "stand-in Apple TV"));
        }
    }

    /** Closes the port and every open connection, and withdraws the advertisement. */
    public synchronized void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
            clients.clear();
        }
        if (jmDNS != null) {
            jmDNS.close();
            jmDNS = null;
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] request = requestLine.split(" ");
                answer(out, request[0], request[1], headers.get("authorization"), body);
            }
        } catch (IOException | RuntimeException e) {
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    private void answer(OutputStream out, String method, String path, String authorization, byte[] body) throws IOException {
        if (password != null && !authorized(method, authorization)) {
            respond(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"AirPlay\", nonce=\"" + nonce + "\"\r\n", "");
            return;
        }
        String[] pathAndQuery = path.split("\\?value=|\\?position=");
        String content = "";
        switch (method + " " + pathAndQuery[0]) {
            case "POST /play":
                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                    if (line.startsWith("Content-Location:")) {
                        location = line.substring("Content-Location:".length()).trim();
                    } else if (line.startsWith("Start-Position:")) {
                        position = Double.parseDouble(line.substring("Start-Position:".length()).trim().replace(',', '.'));
                    }
                }
                rate = 1;
                break;
            case "POST /stop":
                location = null;
                rate = 0;
                break;
            case "POST /rate":
                rate = Double.parseDouble(pathAndQuery[1]);
                break;
            case "POST /scrub":
                position = Double.parseDouble(pathAndQuery[1]);
                break;
            case "GET /scrub":
                content = "duration: " + duration + "\nposition: " + position + "\n";
                break;
            case "GET /playback-info":
                content = "duration: " + duration + "\nposition: " + position + "\nrate: " + rate + "\n";
                break;
            case "PUT /photo":
                // The photo is only stored as received, where a real AirPlay receiver shows it on
                // screen.
                photo = body;
                break;
            default:
                respond(out, "404 Not Found", "", "");
                return;
        }
        respond(out, "200 OK", "", content);
    }

    private boolean authorized(String method, String authorization) {
        if (authorization == null) {
            return false;
        }
        Map<String, String> digest = new HashMap<>();
        Matcher matcher = PARAMETER.matcher(authorization);
        while (matcher.find()) {
            digest.put(matcher.group(1), matcher.group(2));
        }
        String expected = md5(md5("AirPlay:AirPlay:" + password) + ":" + nonce + ":" + md5(method + ":" + digest.get("uri")));
        return "AirPlay".equals(digest.get("username")) && nonce.equals(digest.get("nonce")) && expected.equals(digest.get("response"));
    }

    private static void respond(OutputStream out, String status, String headers, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
