package core.shared;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's options. Each option is read from the Java system property of its name,
 * else from the environment variable of its name; {@link #initialize()} takes them in once,
 * {@link #terminate()} drops them so that a later {@link #initialize()} reads them again.
 */
public final class ServerConfig
{
    private static Map<String, String> sOptions = null;

    private ServerConfig()
    {
    }

    public static synchronized void initialize()
    {
        // Only the first call after start-up or terminate() takes the snapshot; later changes to
        // properties or environment stay unseen until terminate().
        if (sOptions == null)
        {
            Map<String, String> options = new HashMap<>(System.getenv());
            // System properties are put over the environment, so a property wins over a variable
            // of the same name.
            System.getProperties().forEach((key, value) -> options.put(key.toString(), value.toString()));
            sOptions = options;
        }
    }

    public static synchronized void terminate()
    {
        sOptions = null;
    }

    /**
     * @param optional when true an unset option gives null, otherwise it is an error
     */
    public static synchronized String retrieveOption(String name, boolean optional)
    {
        // Loads the options first if none are held, so callers need no prior initialize().
        initialize();
        String value = sOptions.get(name);
        if (value == null && !optional)
        {
            throw new IllegalStateException("Option " + name + " is not set");
        }
        return value;
    }

    /**
     * @param defaultValue the value of an unset option
     */
    public static boolean retrieveBoolOption(String name, boolean defaultValue)
    {
        String value = retrieveOption(name, true);
        // Blank counts as unset; anything but "true" in any case reads as false, so "yes" gives
        // false.
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private static String optionOrDefault(String name, String defaultValue)
    {
        String value = retrieveOption(name, true);
        // An empty value counts as unset here, whereas retrieveOption returns it as it is.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static int getHttpPort()
    {
        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(optionOrDefault("TRN_HTTP_PORT", "8080"));
    }

    public static int getHttpsPort()
    {
        return Integer.parseInt(optionOrDefault("TRN_HTTPS_PORT", "8443"));
    }

    public static String getLocalHost()
    {
        return optionOrDefault("TRN_LOCAL_HOST", "localhost");
    }

    public static String getStaticDataPath()
    {
        // With catalina.base at /srv/tc the default is /srv/tc/data; if catalina.base is unset,
        // the File constructor drops the null parent and gives the relative path "data".
        return optionOrDefault("TRN_STATIC_DATA_LOCATION", new File(System.getProperty("catalina.base"), "data").getPath());
    }

    public static String getTargetPath()
    {
        return optionOrDefault("TRN_TARGET_LOCATION", "target");
    }

    public static Path getSSLCertPath()
    {
        // The default follows TRN_TARGET_LOCATION: with it unset, this is target/server.crt under
        // the working directory, made absolute.
        return Paths.get(optionOrDefault("TRN_SSL_CERT_LOCATION", Paths.get(getTargetPath(), "server.crt").toString())).toAbsolutePath();
    }

    public static Path getSSLKeyPath()
    {
        return Paths.get(optionOrDefault("TRN_SSL_KEY_LOCATION", Paths.get(getTargetPath(), "server.key").toString())).toAbsolutePath();
    }
}
