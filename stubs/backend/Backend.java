// Stand-in for the app's backend and VPN servers on this machine: data from stubs/data, WireGuard configs.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.vpn.client.util.CipherUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves HTTP on loopback port 10808 and sends 400 whenever building an answer throws. /config
 * decrypts the request, checks its fields and returns an encrypted WireGuard config whose address
 * comes from the uid's hash. /ip looks up the query's ip, or else the caller's address, in
 * ip-ranges.csv. Any other path returns the data file named by the path and the query's value, or
 * 404 when that file does not exist.
 */
public class Backend {
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10808), 0);
            server.createContext("/", exchange -> {
                byte[] body = new byte[0];
                int code = 400;
                try {
                    String answer = answer(exchange);
                    code = answer == null ? 404 : 200;
                    body = answer == null ? body : answer.getBytes("UTF-8");
                } catch (Exception badRequest) {
                }
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    // /servers?mode=N and /ads?place=P answer stubs/data/servers-N.json and ads-P.json
    private static String answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String value = query.replaceAll("^\\w+=|[^\\w.]", "");
        if (path.equals("/config")) {
            return config(exchange);
        }
        if (path.equals("/ip")) {
            return ipInfo(query.startsWith("ip=") ? value : exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        return data(path.substring(1) + "-" + value + ".json");
    }

    private static String data(String name) throws Exception {
        Path path = Path.of("stubs", "data", name);
        return Files.exists(path) ? Files.readString(path) : null;
    }

    private static long ipv4(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }

    private static String ipInfo(String ip) throws Exception {
        for (String row : data("ip-ranges.csv").split("\n")) {
            String[] f = row.split(",");
            if (ipv4(f[0]) <= ipv4(ip) && ipv4(ip) <= ipv4(f[1])) {
                return "<?xml version=\"1.0\"?><response><ipinfo><ip>" + ip + "</ip><hostname>" + f[2] + "</hostname><isp>"
                        + f[3] + "</isp><city>" + f[4] + "</city><region>" + f[5] + "</region><country>" + f[6]
                        + "</country></ipinfo></response>";
            }
        }
        return null;
    }

    private static String key() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    private static String config(HttpExchange exchange) throws Exception {
        String request = CipherUtil.decrypt(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        Matcher uid = Pattern.compile("\"uid\":\"(\\w+)\".*\"pn\":.*\"it\":[1-9].*\"vc\":.*\"rt\":").matcher(request);
        if (!uid.find()) {
            throw new IllegalArgumentException("incomplete request");
        }
        int n = uid.group(1).hashCode() & 0xffff;
        return CipherUtil.encrypt("[Interface]\nAddress = 10.8." + (n >> 8) + "." + (2 + (n & 0xff) % 250) + "/32\nDNS = 10.8.0.1\n"
                + "PrivateKey = " + key() + "\n[Peer]\nPublicKey = " + key() + "\nEndpoint = "
                + exchange.getLocalAddress().getAddress().getHostAddress() + ":51820\nAllowedIPs = 0.0.0.0/0\n");
    }
}
