package core.shared;

/**
 * Tomcat's CORS filter, with the allowed origins taken from the TRN_ALLOWED_ORIGINS option
 * (a comma-separated list; unset allows no cross-origin caller).
 */
public class CorsFilter extends org.apache.catalina.filters.CorsFilter
{
    @Override
    public String getInitParameter(String name)
    {
        // Every other parameter still comes from the filter's own configuration.
        if (PARAM_CORS_ALLOWED_ORIGINS.equals(name))
        {
            return ServerConfig.retrieveOption("TRN_ALLOWED_ORIGINS", true);
        }
        return super.getInitParameter(name);
    }
}
