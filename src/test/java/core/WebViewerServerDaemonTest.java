/*
 * Starts WebViewerServerDaemon through its init/start/stop with system properties that point it at
 * a temporary base directory and free loopback ports. Each test writes fixture files, sends raw
 * HTTP or HTTPS requests over plain sockets and checks status lines, headers and bodies. A root
 * log handler installed once per class collects SEVERE records, and start() fails if startup
 * logged any. Requests carry the TrnAuth key unless a test checks refusal, and @AfterEach stops
 * and destroys whatever daemon is still running.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the daemon through its own init/start/stop on free loopback ports and talks HTTP to it.
 */
class WebViewerServerDaemonTest
{
    /**
     * Resolved against the working directory when the class loads, so the daemon and the log
     * assertions share one absolute path.
     */
    private static final Path LOGS = Paths.get("target", "test-logs").toAbsolutePath();
    private static final String KEY = "test-key";
    private static final String ORIGIN = "http://viewer.test";
    /**
     * Records may be published from server threads while the test thread clears or reads the list,
     * so a concurrent list is used.
     */
    private static final List<String> SEVERE = new CopyOnWriteArrayList<>();

    static
    {
        // Read once, when the daemon class is first loaded
        System.setProperty("TRN_LOG_LOCATION", LOGS.toString());
        // Attached to the root logger, so it sees every record that propagates up. It keeps only
        // SEVERE and above, as the logger name, the message and any thrown exception.
        Logger.getLogger("").addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                // Comparing integer levels also counts any custom level above SEVERE.
                if (record.getLevel().intValue() >= Level.SEVERE.intValue())
                {
                    SEVERE.add(record.getLoggerName() + ": " + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
                }
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
    }

    @TempDir
    Path base;

    private WebViewerServerDaemon daemon;
    private int httpPort;
    private int httpsPort;

    /**
     * The system properties must be set before the daemon is created, because it reads them while
     * starting. The fixture files must exist before requests are sent.
     */
    private void start(boolean includeDemo) throws Exception
    {
        // Both sockets are held open together, so the two ports differ
        try (ServerSocket http = freePort(); ServerSocket https = freePort())
        {
            httpPort = http.getLocalPort();
            httpsPort = https.getLocalPort();
        }
        // With no TRN_STATIC_DATA_LOCATION set, ServerConfig's static data path defaults to
        // catalina.base/data, which here is the temporary base/data.
        System.setProperty("catalina.base", base.toString());
        System.setProperty("TRN_LOCAL_HOST", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("TRN_HTTP_PORT", String.valueOf(httpPort));
        System.setProperty("TRN_HTTPS_PORT", String.valueOf(httpsPort));
        System.setProperty("INCLUDE_DEMO", String.valueOf(includeDemo));
        System.setProperty("TRN_AUTH_KEY", KEY);
        // Two comma-separated origins. A third origin is expected to get 403.
        System.setProperty("TRN_ALLOWED_ORIGINS", ORIGIN + ",http://other-viewer.test");
        write("data/doc.pdf", "pdf body");
        write("restricted/secret.json", "{\"secret\":1}");
        write("test/page.html", "test page");

        // Cleared so that only records logged by this startup count.
        SEVERE.clear();
        daemon = new WebViewerServerDaemon();
        daemon.init(null);
        daemon.start();
        // Comparing with an empty list puts any collected SEVERE records into the failure message.
        assertEquals(List.of(), SEVERE);
    }

    @AfterEach
    void stop() throws Exception
    {
        // Null after a test has already called stop() itself, so teardown then does nothing.
        if (daemon != null)
        {
            daemon.stop();
            daemon.destroy();
            daemon = null;
        }
    }

    @Test
    void servesStaticDataWithItsMimeType() throws Exception
    {
        start(true);
        String response = get("/data/doc.pdf", "");
        assertTrue(response.startsWith("HTTP/1.1 200"), response);
        assertTrue(response.contains("Content-Type: application/pdf"), response);
        assertTrue(response.endsWith("pdf body"), response);
    }

    @Test
    void servesRestrictedAreaToLocalhostOnly() throws Exception
    {
        start(true);
        assertTrue(get("/data/restricted/secret.json", "").startsWith("HTTP/1.1 200"));
        String refused = request(false, "127.0.0.2", "GET /data/restricted/secret.json HTTP/1.1\r\nTrnAuth: " + KEY + "\r\n");
        assertTrue(refused.startsWith("HTTP/1.1 403"), refused);
    }

    @Test
    void servesTestFolder() throws Exception
    {
        start(true);
        assertTrue(get("/test/page.html", "").endsWith("test page"));
        // The host gives each context added to it the cache settings
        assertEquals(250000L, ManagementFactory.getPlatformMBeanServer().getAttribute(
            new ObjectName("Catalina:type=WebResourceRoot,host=localhost,context=/test,name=Cache"), "maxSize"));
    }

    @Test
    void deploysBlackboxAndDemo() throws Exception
    {
        start(true);
        assertTrue(get("/blackbox/", "").contains("blackbox document-rendering service"));
        assertTrue(get("/demo/", "").contains("demo user interface"));
    }

    @Test
    void leavesDemoOutWhenIncludeDemoIsFalse() throws Exception
    {
        start(false);
        assertTrue(get("/blackbox/", "").startsWith("HTTP/1.1 200"));
        assertTrue(get("/demo/", "").startsWith("HTTP/1.1 404"));
    }

    @Test
    void servesOverHttps() throws Exception
    {
        start(true);
        String response = request(true, null, "GET /data/doc.pdf HTTP/1.1\r\nTrnAuth: " + KEY + "\r\n");
        assertTrue(response.startsWith("HTTP/1.1 200"), response);
        assertTrue(response.endsWith("pdf body"), response);
    }

    @Test
    void writesAccessAndServerLogsUnderLogLocation() throws Exception
    {
        start(true);
        get("/test/page.html", "");
        // stop() also sets daemon to null, so the @AfterEach call adds nothing.
        stop();
        try (var files = Files.list(LOGS))
        {
            // The access log is matched by its name prefix only; orElseThrow fails the test when
            // no such file exists.
            String access = Files.readString(files.filter(f -> f.getFileName().toString().startsWith("access_log"))
                .findFirst().orElseThrow());
            assertTrue(access.contains("\"GET /test/page.html HTTP/1.1\" 200"), access);
        }
        assertTrue(Files.readString(LOGS.resolve("server.log")).contains("Server - Server initialization complete."));
    }

    @Test
    void answersAllowedOriginWithCorsHeadersAndStrongETagOnly() throws Exception
    {
        start(true);
        String response = get("/data/doc.pdf", "Origin: " + ORIGIN + "\r\n");
        assertTrue(response.startsWith("HTTP/1.1 200"), response);
        assertTrue(response.contains("Access-Control-Allow-Origin: " + ORIGIN + "\r\n"), response);
        assertTrue(response.contains("Access-Control-Allow-Credentials: true"), response);
        assertTrue(response.contains("Access-Control-Expose-Headers: Content-Range,TrnAuth"), response);
        assertTrue(response.contains("ETag: \""), response);
        // A strong ETag starts with a quote, while a weak one would start with W/. Last-Modified
        // must be absent, because DocModModifier drops it from responses.
        assertFalse(response.contains("Last-Modified"), response);
    }

    @Test
    void refusesRequestWithoutKey() throws Exception
    {
        start(true);
        // Built without get(), so no TrnAuth header is sent. The refusal must carry no document
        // body.
        String response = request(false, null, "GET /data/doc.pdf HTTP/1.1\r\nOrigin: " + ORIGIN + "\r\n");
        assertTrue(response.startsWith("HTTP/1.1 401"), response);
        assertFalse(response.contains("pdf body"), response);
    }

    @Test
    void refusesUnlistedOrigin() throws Exception
    {
        start(true);
        String response = get("/data/doc.pdf", "Origin: http://elsewhere.test\r\n");
        assertTrue(response.startsWith("HTTP/1.1 403"), response);
    }

    @Test
    void answersPreflightWithMethodsAndHeaders() throws Exception
    {
        start(true);
        // A preflight carries no key, yet BlackBoxAuthenticator lets OPTIONS through, so it must
        // still succeed.
        String response = request(false, null, "OPTIONS /data/doc.pdf HTTP/1.1\r\nOrigin: " + ORIGIN
            + "\r\nAccess-Control-Request-Method: PUT\r\nAccess-Control-Request-Headers: TrnAuth,Range\r\n");
        assertTrue(response.startsWith("HTTP/1.1 200"), response);
        // (?s) lets . cross line breaks, and [^\r]* keeps the method search within the
        // Allow-Methods header line.
        assertTrue(response.matches("(?s).*Access-Control-Allow-Methods: [^\r]*PUT.*"), response);
        assertTrue(response.matches("(?s).*Access-Control-Allow-Headers: [^\r]*trnauth.*"), response);
    }

    private String get(String path, String headers) throws Exception
    {
        // Every get() carries the valid key; extra headers must each end with CRLF.
        return request(false, null, "GET " + path + " HTTP/1.1\r\nTrnAuth: " + KEY + "\r\n" + headers);
    }

    /** Sends one request from the given loopback source (null: any) and returns the whole response. */
    private String request(boolean https, String source, String head) throws Exception
    {
        InetAddress server = InetAddress.getLoopbackAddress();
        InetAddress from = source == null ? null : InetAddress.getByName(source);
        // For HTTPS the socket comes from a context that trusts only the build certificate. A null
        // source lets the system pick the local address, and local port 0 means any free port.
        try (Socket socket = https ? trustBuildCertificate().getSocketFactory().createSocket(server, httpsPort, from, 0)
            : new Socket(server, httpPort, from, 0))
        {
            // Connection: close makes the server close the socket after one response, so
            // readAllBytes returns. ISO-8859-1 maps each byte to one char.
            socket.getOutputStream().write((head + "Host: localhost\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * target/server.crt is ServerConfig's default certificate path when TRN_TARGET_LOCATION and
     * TRN_SSL_CERT_LOCATION are unset, so the client trusts the same certificate the server
     * presents.
     */
    private static SSLContext trustBuildCertificate() throws Exception
    {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty in-memory store before the one certificate is added.
        trusted.load(null, null);
        try (InputStream in = Files.newInputStream(Paths.get("target", "server.crt")))
        {
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    private static ServerSocket freePort() throws Exception
    {
        // Port 0 asks the system for any free port, and backlog 1 is enough because nothing ever
        // connects.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private void write(String name, String content) throws Exception
    {
        // Names are relative to the temporary base, which is also catalina.base. Parent folders
        // are created as needed.
        Path file = base.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
