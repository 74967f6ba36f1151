package drugsapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the drugs API (https://drugs-api.example/drugs), a server that can't be had here.
 * It serves a JSON file holding an array of drugs over HTTPS on 127.0.0.1:443, with the key that
 * build.sh makes in target/drugs-api.p12, one request a connection:
 * GET /drugs answers {"status":200,"data":[...]}, only the drugs with a scope of that name when
 * ?scope=N is given; HEAD /drugs sends the same headers and no body; Last-Modified is the file's
 * modification time; any other path is 404.
 * It writes HTTP itself because the JDK's HttpServer sends "Last-modified", and the app looks
 * the header up as "Last-Modified".
 * Run: mvn -q test-compile exec:java (serves stubs/drugs-api/drugs.json until stopped).
 */
public final class DrugsApiServer {
    private static final String KEYSTORE = "target/drugs-api.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                             .withZone(ZoneOffset.UTC);

    /** Serves until the returned socket is closed. */
    public static ServerSocket start(Path drugs) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    answer(client, drugs);
                } catch (IOException e) {
                    // The socket was closed, or the client went away.
                }
            }
        }, "drugs-api").start();
        return server;
    }

    private static void answer(Socket client, Path drugs) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String[] request = in.readLine().split(" ");
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // The request's headers change nothing.
        }
        URI uri = URI.create(request[1]);
        // The status line, then the headers that go with it.
        String head = "404 Not Found";
        byte[] body = new byte[0];
        if (uri.getPath().equals("/drugs")) {
            String query = uri.getQuery();
            String scope = query != null && query.startsWith("scope=") ? query.substring(6) : null;
            JsonArray data = new JsonArray();
            for (JsonElement drug : JsonParser.parseString(Files.readString(drugs)).getAsJsonArray()) {
                if (scope == null || hasScope(drug.getAsJsonObject(), scope)) {
                    data.add(drug);
                }
            }
            JsonObject root = new JsonObject();
            root.addProperty("status", 200);
            root.add("data", data);
            head = "200 OK\r\nContent-Type: application/json\r\nLast-Modified: "
                    + HTTP_DATE.format(Files.getLastModifiedTime(drugs).toInstant());
            body = root.toString().getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + head + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!request[0].equals("HEAD")) {
            out.write(body);
        }
        out.flush();
    }

    private static boolean hasScope(JsonObject drug, String scope) {
        for (JsonElement each : drug.getAsJsonArray("scopes")) {
            if (each.getAsJsonObject().get("name").getAsString().equals(scope)) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        Path drugs = Paths.get(args[0]);
        start(drugs);
        System.out.println("Serving " + drugs + " at https://drugs-api.example/drugs (127.0.0.1:443)");
    }
}
