/*
 * STAND-IN web server for the outside sites that the app and the ad SDK reach (the feed sites and
 * the ad server), none of which can be reached here. It serves files from a folder by host and
 * path, over http (port 80) and https (port 443, with a certificate that it makes at start for the
 * host names it serves), logs every request (method, URL, body) and answers beacons and reports.
 *
 * A request for http(s)://HOST/PATH?QUERY is served from FOLDER/HOST/PATH?QUERY where that file
 * exists, else from FOLDER/HOST/PATH; a path that ends with "/" gets "index" appended (so "/?p=2"
 * is "index?p=2"). A Range request (bytes=A-B) gets 206 with that part of the file, or 416 past
 * its end. An empty file answers 200 with no body (beacons). A missing file answers 404 to
 * GET, and 200 with an empty body to POST (reports). The JVM that
 * talks to it resolves the host names to this machine through the hosts file beside this file
 * (-Djdk.net.hosts.file; its names go into the certificate too) and trusts the certificate through
 * the trust store it writes (-Djavax.net.ssl.trustStore, see TRUST_STORE).
 *
 * Run alone: java stubs/standin/StandInServer.java FOLDER [HTTP_PORT HTTPS_PORT]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** Where the server writes the trust store that the client JVM is pointed at. */
    public static final String TRUST_STORE = System.getProperty("standin.truststore", "target/standin/truststore.p12");
    private static final char[] PASSWORD = "standin".toCharArray();

    /** One logged request. */
    public static class Request {
        public final String method;
        public final String url;
        public final String body;

        Request(String method, String url, String body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + url + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** Made at the first start in this JVM and kept, so that clients that cached the trust store go on trusting it. */
    private static SSLContext sslContext;

    private final File folder;
    private final List<Request> log = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(File folder) {
        this.folder = folder;
    }

    public StandInServer start(int httpPort, int httpsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        synchronized (StandInServer.class) {
            if (sslContext == null) sslContext = makeSslContext();
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    /** Every request so far, oldest first. */
    public List<Request> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost";
        host = host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Request request = new Request(exchange.getRequestMethod(), scheme + "://" + host + path + (query == null ? "" : "?" + query), body);
        log.add(request);
        System.out.println("[stand-in] " + request);

        String name = java.net.URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        if (name.endsWith("/")) name += "index";
        File file = new File(new File(folder, host), name);
        if (query != null && new File(file.getPath() + "?" + query).isFile()) {
            file = new File(file.getPath() + "?" + query);
        }
        byte[] content = null;
        if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            content = Files.readAllBytes(file.toPath());
        }
        int status = 200;
        if (content == null) {
            content = new byte[0];
            if (!"POST".equals(exchange.getRequestMethod())) status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        // A range request (movie downloads in parts) gets 206 and that part, or 416 past the end.
        String range = exchange.getRequestHeaders().getFirst("Range");
        java.util.regex.Matcher m = range == null ? null : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (status == 200 && m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(m.group(2)), content.length - 1);
            if (from >= content.length) {
                status = 416;
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                content = new byte[0];
            } else {
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
                content = java.util.Arrays.copyOfRange(content, from, to + 1);
            }
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".rdf") || name.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".js")) return "application/javascript";
        return "text/html; charset=utf-8";
    }

    /**
     * Makes a key pair and a certificate for every host folder (and localhost) with keytool, and
     * writes the certificate into TRUST_STORE.
     */
    private SSLContext makeSslContext() throws Exception {
        File trustStore = new File(TRUST_STORE).getAbsoluteFile();
        File dir = trustStore.getParentFile();
        dir.mkdirs();
        File keyStore = new File(dir, "server.p12");
        File cert = new File(dir, "server.cer");
        keyStore.delete();
        cert.delete();
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        java.util.Set<String> names = new java.util.TreeSet<>();
        File[] hosts = folder.listFiles(File::isDirectory);
        if (hosts != null) {
            for (File h : hosts) names.add(h.getName());
        }
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null && new File(hostsFile).isFile()) {
            for (String line : Files.readAllLines(new File(hostsFile).toPath())) {
                String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
                for (int i = 1; i < words.length; i++) names.add(words[i]);
            }
        }
        names.remove("localhost");
        for (String name : names) san.append(",dns:").append(name);
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        String pass = new String(PASSWORD);
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stand-in", "-ext", san.toString(), "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
        run(keytool, "-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", pass,
                "-file", cert.getPath());
        File newTrust = new File(dir, "truststore.tmp");
        newTrust.delete();
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", newTrust.getPath(), "-storetype", "PKCS12", "-storepass", pass);
        Files.move(newTrust.toPath(), trustStore.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + out);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        new StandInServer(new File(args[0])).start(httpPort, httpsPort);
        System.out.println("[stand-in] serving " + args[0] + " on " + httpPort + " and " + httpsPort);
    }
}
