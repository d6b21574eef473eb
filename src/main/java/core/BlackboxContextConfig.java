package core;

import java.io.InputStream;

import org.apache.catalina.Context;

/**
 * Configures the blackbox web application's context: what it serves gets the same MIME types as /data.
 */
public final class BlackboxContextConfig
{
    private BlackboxContextConfig()
    {
    }

    public static void configure(Context ctx) throws Exception
    {
        // The mappings file is read from the classpath root, and the stream is closed once the
        // mappings are loaded.
        try (InputStream is = BlackboxContextConfig.class.getResourceAsStream("/mime-mappings.xml"))
        {
            WebViewerServerDaemon.loadMimeMappings(ctx, is);
        }
    }
}
