// Small working replacement for the chat SDK's cloud service, which can't be had here. JDK only:
// HTTPS on 127.0.0.1:443 with the key in stubs/cloud.p12, the accounts in stubs/accounts.txt.
// GET /commonInte flag=414 answers an account's node, flag=401 an account's chat page address.
// Run alone: java -cp target/classes imcloud.CloudServer
package imcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    /** Starts the service from stubs/ under the working folder. */
    public static HttpsServer start() throws Exception {
        Map<String, String[]> accounts = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !fields[0].startsWith("#")) {
                accounts.put(fields[0], fields);
            }
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/cloud.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/commonInte", exchange -> answer(exchange, commonInte(accounts, exchange)));
        server.start();
        return server;
    }

    private static String commonInte(Map<String, String[]> accounts, HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String[] account = accounts.get(query.get("accountId"));
        if (account == null) {
            return "{\"success\":false}";
        }
        if ("414".equals(query.get("flag"))) {
            return "{\"success\":true,\"data\":{\"node\":\"" + ("-".equals(account[2]) ? "" : account[2]) + "\",\"nodeUrl\":\"" + account[3] + "\"}}";
        }
        if ("401".equals(query.get("flag")) && account[1].equals(query.get("chatId"))) {
            String base = account[3].endsWith("/") ? account[3] : account[3] + "/";
            return "{\"success\":true,\"interface\":\"" + base + "chat/index.html?accountId=" + account[0]
                    + "&chatId=" + account[1] + "\"}";
        }
        return "{\"success\":false}";
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("cloud service stand-in on https://127.0.0.1:443/commonInte");
    }
}
