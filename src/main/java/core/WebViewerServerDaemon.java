/*
 * Builds and runs an embedded Tomcat server, either as a Commons Daemon service or in the
 * foreground from main. init resolves the catalina.base and logdir system properties and creates
 * the working directories. It then wires engine access logging, a host listener that gives each
 * newly added context a cached resource root, and HTTP and HTTPS connectors whose ports, bind
 * address and certificate paths come from ServerConfig. It also adds the test, restricted, root
 * static-data and blackbox webapps, plus demo when enabled, collecting them in a name map so
 * addFilters can bind the same three filters to every one. start, startAndAwait and stop rely on
 * the Tomcat instance that init creates, and destroy only drops that instance, after which stop
 * does nothing.
 */
package core;

import core.shared.ServerConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Container;
import org.apache.catalina.ContainerEvent;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.JreMemoryLeakPreventionListener;
import org.apache.catalina.core.ThreadLocalLeakPreventionListener;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.startup.VersionLoggerListener;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.catalina.valves.RemoteCIDRValve;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class WebViewerServerDaemon implements Daemon
{
    /**
     * Stays null until init assigns it, so nothing that runs before init, such as the static
     * block, can log through it.
     */
    private static Logger sLogger = null;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, applied as the maximum POST body size on both the HTTP
     * and HTTPS connectors.
     */
    private static final int MAX_POST_SIZE = 50 * 1024 * 1024;

    /**
     * Created by init and cleared by destroy; stop checks it for null so a stop after destroy is a
     * no-op.
     */
    private Tomcat tomcat;

    /**
     * Single instance shared by the static main, start and stop entry points, so a later stop call
     * reaches the server an earlier start built.
     */
    private static WebViewerServerDaemon service;

    /**
     * Runs once when the class loads, before any entry point, so Log4j can be pointed at
     * TRN_LOG_LOCATION before the first logger is used; any Throwable is swallowed so class
     * loading never fails here, and init fills in defaults afterwards.
     */
    static
    {
        try
        {
            String currentBase = System.getProperty("catalina.base");
            if (currentBase == null || currentBase.isEmpty())
            {
                // Resolved against the working directory, e.g. a process started in /opt/app gets
                // /opt/app/wv-server.
                currentBase = new File("wv-server").getAbsolutePath();
                System.setProperty("catalina.base", currentBase);
            }

            ServerConfig.initialize();

            // Reconfigure Log4j to use the new log directory
            String logDir = ServerConfig.retrieveOption("TRN_LOG_LOCATION", true);
            if (logDir != null && !logDir.isEmpty())
            {
                File f = new File(logDir);
                if (!f.exists())
                {
                    f.mkdirs();
                }

                // Because init only sets logdir when it is still empty, a value set here takes
                // precedence over init's base/logs default.
                System.setProperty("logdir", logDir);

                // Get the LoggerContext and reconfigure
                LoggerContext context = (LoggerContext) LogManager.getContext(false);
                // reconfigure makes Log4j reload its configuration, so a configuration that refers
                // to the logdir property sees the value just set.
                context.reconfigure();
            }
        }
        catch (Throwable e)
        {
            // Logging setup is best effort
        }
    }

    /**
     * Foreground run: init, start, then block in Server.await until Tomcat ends the wait, and only
     * then stop and destroy the server.
     */
    public static void main(String args[]) throws Exception
    {
        service = new WebViewerServerDaemon();
        service.init(null);
        service.startAndAwait();
        service.stop();
    }

    /**
     * Creates and initializes the shared instance only on the first call; later calls reuse it and
     * just start Tomcat again.
     */
    public static void start(String args[]) throws Exception
    {
        if (service == null)
        {
            service = new WebViewerServerDaemon();
            service.init(null);
        }
        service.start();
    }

    /**
     * Needs an earlier start or main call to have set service.
     */
    public static void stop(String args[]) throws Exception
    {
        service.stop();
    }

    public void startAndAwait() throws Exception
    {
        this.tomcat.start();
        System.out.println("Server started...");
        this.tomcat.getServer().await();
    }

    /**
     * Returns as soon as Tomcat has started, unlike startAndAwait, leaving the daemon host to keep
     * the process running.
     */
    @Override
    public void start() throws Exception
    {
        this.tomcat.start();
        System.out.println("Server started...");
    }

    /**
     * ServerConfig is terminated before Tomcat is stopped; after destroy this Tomcat instance
     * cannot be started again, so restarting needs a fresh init.
     */
    @Override
    public void stop() throws Exception
    {
        if (this.tomcat != null)
        {
            ServerConfig.terminate();

            this.tomcat.stop();
            this.tomcat.destroy();
        }
    }

    @Override
    public void destroy()
    {
        this.tomcat = null;
    }

    /**
     * The DaemonContext argument is not read, which is why main and start can pass null. Order
     * matters here: catalina.base and logdir are settled before the Tomcat base directory, logger
     * and access log use them.
     */
    @Override
    public void init(DaemonContext dContext) throws Exception
    {
        System.out.println("Starting server");
        // Ensure that catalina.base system property is set
        String currentBase = System.getProperty("catalina.base");
        if (currentBase == null || currentBase.isEmpty())
        {
            currentBase = new File("wv-server").getAbsolutePath();
            System.setProperty("catalina.base", currentBase);
        }

        File baseDir = new File(currentBase);

        // Ensure that logdir system property is set
        String existing = System.getProperty("logdir");
        // Falls back to base/logs only when neither a -D option nor the static block's
        // TRN_LOG_LOCATION has already set logdir.
        if (existing == null || existing.isEmpty())
        {
            System.setProperty("logdir", Paths.get(baseDir.getAbsolutePath(), "logs").toString());
        }

        // Ensure temp dir exists
        File tmpDir = new File(Paths.get(baseDir.getAbsolutePath(), "temp").toString());
        tmpDir.mkdirs();

        tomcat = new Tomcat();        
        // The Tomcat base directory is the root against which the relative "webapps" appBase below
        // is resolved.
        tomcat.setBaseDir(baseDir.getAbsolutePath());

        sLogger = LogManager.getLogger("Server");
        sLogger.info("Starting main server...");

        // Log directory    
        String resolvedLogdir = System.getProperty("logdir");
        System.out.println("Using logdir: " + resolvedLogdir);
        sLogger.info("Using logdir: " + resolvedLogdir);

        // -----------------------------------------------------
        // webapps directory
        // -----------------------------------------------------
        // Ensure webapps dir exists for autoDeploy
        File webappsDir = new File(Paths.get(baseDir.getAbsolutePath(), "webapps").toString());
        // With autoDeploy on, the host picks up applications placed in this appBase directory, so
        // it must exist.
        webappsDir.mkdirs();

        // -----------------------------------------------------------
        // Context mapping for quick lookup by name
        // -----------------------------------------------------------

        Map<String, Context> contextMap = new HashMap<>();

        // Version logging at startup plus the JRE and ThreadLocal memory-leak prevention
        // listeners.
        tomcat.getServer().addLifecycleListener(new VersionLoggerListener());
        tomcat.getServer().addLifecycleListener(new JreMemoryLeakPreventionListener());
        tomcat.getServer().addLifecycleListener(new ThreadLocalLeakPreventionListener());

        // -----------------------------------------------------
        // Engine
        // -----------------------------------------------------
        Engine engine = tomcat.getEngine();
        engine.setName("Catalina");
        engine.setDefaultHost("localhost");

        // Log engine requests to access_log.txt
        AccessLogValve accessLogValve = new AccessLogValve();
        // Rotatable files are named from the prefix, a date stamp and the suffix, placed in the
        // resolved logdir.
        accessLogValve.setDirectory(System.getProperty("logdir"));
        accessLogValve.setPrefix("access_log");
        accessLogValve.setSuffix(".txt");
        // Common log format: remote host, identity, user, time, request line, status and bytes
        // sent.
        accessLogValve.setPattern("%h %l %u %t \"%r\" %s %b");
        accessLogValve.setRotatable(true); // daily rotation
        engine.getPipeline().addValve(accessLogValve);

        // -----------------------------------------------------
        // Host
        // -----------------------------------------------------
        Host host = tomcat.getHost();
        host.setName("localhost");
        host.setAppBase("webapps");
        host.setAutoDeploy(true);

        // Tomcat fires "addChild" from the host for every child it gains, including the addWebapp
        // and addContext calls later in init, not only auto-deployed apps.
        host.addContainerListener(new ContainerListener()
        {
            @Override
            public void containerEvent(ContainerEvent event)
            {
                if ("addChild".equals(event.getType()) && event.getSource() instanceof Host)
                {
                    for (Container child : ((Host)event.getSource()).findChildren())
                    {
                        // Only the child just added: the others keep the resources they were given since
                        if (child == event.getData() && child instanceof Context ctx)
                        {
                            // Replaces whatever resource root the context had with a caching one:
                            // 250000 KB total (about 244 MB), with single resources over 12500 KB
                            // left uncached.
                            StandardRoot resources = new StandardRoot(ctx);

                            // Cache settings
                            resources.setCachingAllowed(true);
                            resources.setCacheMaxSize(250000);       // KB total cache size
                            resources.setCacheObjectMaxSize(12500);  // KB per resource

                            // Add to the context
                            ctx.setResources(resources);

                            // Adjust session timeout to 30 minutes
                            ctx.setSessionTimeout(30);
                        }
                    }
                }
            }
        });

        // -----------------------------------------------------
        // Error configuration
        // -----------------------------------------------------
        File testDir = new File(baseDir.getAbsolutePath(), "test");
        // Created because it becomes the docBase of the /test webapp added below.
        testDir.mkdirs();

        // Anonymous subclass whose instance initializer turns off server info in error pages.
        host.getPipeline().addValve(new ErrorReportValve() 
        {
            {
                setShowServerInfo(false);
            }
        });

        Path binDir = Paths.get(baseDir.getAbsolutePath(), "bin");            
        if (!Files.exists(binDir))
            Files.createDirectories(binDir);

        // ---------------------------------------------------
        // HTTP Connector
        // ---------------------------------------------------
        ServerConfig.initialize();

        // Ports, bind address and certificate paths from here on are read from ServerConfig, which
        // is initialized just before this point.
        Connector httpConnector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        httpConnector.setPort(ServerConfig.getHttpPort());
        httpConnector.setProperty("maxThreads", "200");
        // Up to 200 request-processing threads, while NIO can keep up to 20000 connections open.
        httpConnector.setProperty("maxConnections", "20000");
        // Binds only to the address ServerConfig reports, not to every interface.
        httpConnector.setProperty("address", ServerConfig.getLocalHost());
        httpConnector.setMaxPostSize(MAX_POST_SIZE);
        tomcat.getService().addConnector(httpConnector);

        // ---------------------------------------------------
        // HTTPS Connector
        // ---------------------------------------------------
        Connector httpsConnector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        httpsConnector.setPort(ServerConfig.getHttpsPort());
        // Marks requests on this connector as secure with the https scheme, so request.isSecure()
        // and getScheme() report them that way.
        httpsConnector.setSecure(true);
        httpsConnector.setScheme("https");
        httpsConnector.setProperty("SSLEnabled", "true");
        httpsConnector.setProperty("maxThreads", "200");
        httpsConnector.setProperty("address", ServerConfig.getLocalHost());
        httpsConnector.setMaxPostSize(MAX_POST_SIZE);

        // Create static data directories
        File dataDir = new File(ServerConfig.getStaticDataPath());
        // Resolves to a sibling of the data directory, e.g. /srv/x/data gives
        // /srv/x/data/../restricted, that is /srv/x/restricted.
        File restrictedDir = new File(Paths.get(ServerConfig.getStaticDataPath(),"../restricted").toString());
        dataDir.mkdirs();
        restrictedDir.mkdirs();

        // -----------------------------------------------
        // Add other webapps: test, restricted
        // -----------------------------------------------
        contextMap.put("test", tomcat.addWebapp("/test", testDir.getAbsolutePath()));
        // Context paths are matched longest first, so /data/restricted/a.pdf reaches this context
        // while /data/a.pdf falls through to the root context.
        contextMap.put("restricted", tomcat.addWebapp("/data/restricted", restrictedDir.getAbsolutePath()));

        // Only allow localhost access to restricted
        RemoteCIDRValve valve = new RemoteCIDRValve();
        valve.setAllow("127.0.0.1/32");
        contextMap.get("restricted").getPipeline().addValve(valve);

        // Enable TLS 1.1 to 1.3, disable older protocols
        SSLHostConfig sslConfig = new SSLHostConfig();
        // A "+" enables each listed protocol and a "-" disables it.
        sslConfig.setProtocols("+TLSv1.3,+TLSv1.2,+TLSv1.1,-TLSv1,-SSLv3,-SSLv2");
        // One RSA certificate entry whose certificate file and key file are set separately below.
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslConfig, SSLHostConfigCertificate.Type.RSA);

        System.out.println("CERTS:" + ServerConfig.getSSLCertPath());
        System.out.println("CERTS2:" + ServerConfig.getSSLKeyPath());

        certificate.setCertificateFile(ServerConfig.getSSLCertPath().toString());
        certificate.setCertificateKeyFile(ServerConfig.getSSLKeyPath().toString());

        sslConfig.addCertificate(certificate);
        httpsConnector.addSslHostConfig(sslConfig);

        tomcat.getService().addConnector(httpsConnector);

        // -----------------------------------------------------
        // Add the default and static data webapp
        // -----------------------------------------------------
        Context defaultCtx = tomcat.addContext("", "");

        // The root context uses path "" and docBase ""; a missing mime-mappings.xml aborts init
        // before any servlet is added.
        try (InputStream is = WebViewerServerDaemon.class.getResourceAsStream("/mime-mappings.xml"))
        {
            if (is == null)
            {
                throw new RuntimeException("mime-mappings.xml not found in resources");
            }

            loadMimeMappings(defaultCtx, is);
        }

        // Create and configure DefaultServlet
        Wrapper defaultServlet = Tomcat.addServlet(defaultCtx, "default", DefaultServlet.class.getName());        
        // Directory listings off, precompressed gzip variants served when present, and strong
        // ETags for caching.
        defaultServlet.addInitParameter("debug", "0");
        defaultServlet.addInitParameter("listings", "false");
        defaultServlet.addInitParameter("gzip", "true");
        defaultServlet.addInitParameter("useStrongETags", "true");
        // A positive load-on-startup value makes the context create the servlet at start rather
        // than on the first request.
        defaultServlet.setLoadOnStartup(1);
        // "/" makes it the default servlet; "/data" also maps the bare /data path to it.
        defaultCtx.addServletMappingDecoded("/", "default");
        defaultCtx.addServletMappingDecoded("/data", "default");

        // Configure static resources for default webapp
        StandardRoot resources = new StandardRoot(defaultCtx);
        // Mounts dataDir at webapp path /data ahead of the main resources, so /data/a.pdf is
        // served from dataDir/a.pdf.
        resources.addPreResources(new DirResourceSet(resources, "/data", dataDir.getAbsolutePath(), "/"));
        // Replaces the caching root that the host listener installed when addContext added this
        // context.
        defaultCtx.setResources(resources);

        contextMap.put("default", defaultCtx);

        // -----------------------------------------------------
        // Deploy blackbox/demo WARs from the target directory
        // -----------------------------------------------------
        String targetPath = ServerConfig.getTargetPath();

        // Deploy blackbox WAR
        File blackboxWar = new File(Paths.get(targetPath,"blackbox.war").toString());
        // Throwing here ends init before the filters are bound, so the server never starts.
        if (!blackboxWar.exists())
        {
            throw new RuntimeException("blackbox.war not found in target directory");
        }

        // Added before addFilters runs, so blackbox also gets the shared filters.
        Context bbCtx = tomcat.addWebapp("/blackbox", blackboxWar.getAbsolutePath());
        BlackboxContextConfig.configure(bbCtx);   
        contextMap.put("blackbox", bbCtx);

        boolean includeDemo = ServerConfig.retrieveBoolOption("INCLUDE_DEMO", true);
        // When INCLUDE_DEMO is false, demo is never deployed and never enters contextMap.
        if (includeDemo)
        {
            // Deploy demo WAR
            File demoWar = new File(Paths.get(targetPath,"demo.war").toString());
            if (!demoWar.exists())
            {
                throw new RuntimeException("demo.war not found in target directory");
            }

            Context demoCtx = tomcat.addWebapp("/demo", demoWar.getAbsolutePath());
            DemoContextConfig.configure(demoCtx);   
            contextMap.put("demo", demoCtx);
        }

        // -----------------------------------------------------
        // Add the filters
        // -----------------------------------------------------
        addFilters(contextMap);

        // Reached only when every required WAR and resource was found.
        sLogger.info("Server initialization complete.");
    }

    /**
     * Shares one FilterDef and one FilterMap per filter across all contexts in the map. Tomcat
     * builds each filter chain in mapping order, so every request to any of these contexts passes
     * BlackBoxAuthenticator, then DocModModifier, then CorsFilter. Each filter class is named by
     * string and loaded by every context when it starts.
     */
    private void addFilters(Map<String, Context> contexts)
    {
        // -----------------------------------------------------
        // Register and bind BlackBoxAuthenticator
        // -----------------------------------------------------
        FilterDef authDef = new FilterDef();
        authDef.setFilterName("BlackBoxAuthenticator");
        authDef.setFilterClass("core.shared.BlackBoxAuthenticator");

        // Definitions must be registered before maps naming them are added, hence defs first, then
        // maps.
        for (Context ctx : contexts.values()) {
            ctx.addFilterDef(authDef);
        }

        FilterMap authMap = new FilterMap();
        authMap.setFilterName("BlackBoxAuthenticator");
        authMap.addURLPattern("/*");

        for (Context ctx : contexts.values()) {
            ctx.addFilterMap(authMap);
        }

        // -----------------------------------------------------
        // Register and bind DocModModifier
        // -----------------------------------------------------
        FilterDef docModDef = new FilterDef();
        docModDef.setFilterName("DocModModifier");
        docModDef.setFilterClass("core.shared.DocModModifier");

        for (Context ctx : contexts.values()) {
            ctx.addFilterDef(docModDef);
        }

        FilterMap docModMap = new FilterMap();
        docModMap.setFilterName("DocModModifier");
        docModMap.addURLPattern("/*");

        for (Context ctx : contexts.values()) {
            ctx.addFilterMap(docModMap);
        }

        // -----------------------------------------------------
        // Register and bind CorsFilter
        // -----------------------------------------------------
        FilterDef corsDef = new FilterDef();
        corsDef.setFilterName("CorsFilter");
        corsDef.setFilterClass("core.shared.CorsFilter");
        // Request headers a CORS preflight may ask for; any header not listed is refused by the
        // filter.
        corsDef.addInitParameter("cors.allowed.headers",
            "Accept,Upgrade,Connection,Accept-Encoding,Accept-Language,Access-Control-Request-Method,"
            +"Access-Control-Request-Headers,Authorization,Connection,Content-Type,Host,Origin,Referer,Token-Id,"
            +"User-Agent,X-Requested-With,Content-Range,Range,PDFTron-Custom,PDFTron-Internal,TrnAuth,"
            +"Access-Control-Allow-Origin,Cache-Control");
        // Only Content-Range and TrnAuth become readable to cross-origin scripts.
        corsDef.addInitParameter("cors.exposed.headers", "Content-Range,TrnAuth");
        // Lets cross-origin requests carry cookies and credentials.
        corsDef.addInitParameter("cors.support.credentials", "true");
        corsDef.addInitParameter("cors.allowed.methods", "GET,POST,PUT,DELETE,OPTIONS,HEAD");

        for (Context ctx : contexts.values()) {
            ctx.addFilterDef(corsDef);
        }

        FilterMap corsMap = new FilterMap();
        corsMap.setFilterName("CorsFilter");
        corsMap.addURLPattern("/*");

        for (Context ctx : contexts.values()) {
            ctx.addFilterMap(corsMap);
        }
    }

    /**
     * Reads MIME mappings from an XML InputStream and adds them to the Tomcat context.
     *
     * @param ctx the Tomcat Context to add mappings to
     * @param xmlStream the InputStream of the XML file
     * @throws Exception if parsing or reading fails
     */
    public static void loadMimeMappings(Context ctx, InputStream xmlStream) throws Exception
    {
        // Uses a fresh factory per call, so feature settings never leak between parses.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xmlStream);
        // normalize merges adjacent text nodes, so getTextContent below returns each value as one
        // piece.
        doc.getDocumentElement().normalize();

        Element root = doc.getDocumentElement();  // <mappings>
        // Any other root tag rejects the whole file before a single mapping is added.
        if (!root.getTagName().equals("mappings"))
        {
            throw new IllegalArgumentException("Expected root element <mappings>");
        }

        // getElementsByTagName searches all descendants, so mime-mapping elements nested at any
        // depth under the root are picked up.
        NodeList mappings = root.getElementsByTagName("mime-mapping");
        for (int i = 0; i < mappings.getLength(); i++)
        {
            Node node = mappings.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element elem = (Element) node;
                // Takes the first extension and mime-type child and trims surrounding whitespace,
                // e.g. <extension> pdf </extension> and <mime-type>application/pdf</mime-type>
                // register pdf as application/pdf; an entry missing either child yields a null
                // item and throws.
                String extension = elem.getElementsByTagName("extension").item(0).getTextContent().trim();
                String mimeType = elem.getElementsByTagName("mime-type").item(0).getTextContent().trim();
                ctx.addMimeMapping(extension, mimeType);
            }
        }
    }
}
