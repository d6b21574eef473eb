package core;

import org.apache.catalina.Context;

/**
 * Configures the demo web application's context the same way as the blackbox one.
 */
public final class DemoContextConfig
{
    private DemoContextConfig()
    {
    }

    public static void configure(Context ctx) throws Exception
    {
        // Any later change to the blackbox setup applies to the demo as well.
        BlackboxContextConfig.configure(ctx);
    }
}
