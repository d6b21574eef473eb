package core.shared;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * When the TRN_AUTH_KEY option holds a key, only requests carrying it in the TrnAuth header
 * go on; others get 401. Preflight (OPTIONS) requests pass, as browsers send no custom header on them.
 */
public class BlackBoxAuthenticator extends HttpFilter
{
    private String authKey;

    @Override
    public void init() throws ServletException
    {
        // Read once, when the filter starts; an unset or empty key lets every request through.
        authKey = ServerConfig.retrieveOption("TRN_AUTH_KEY", true);
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        // The key match is exact and case-sensitive; a missing header gives null, which never
        // equals a non-empty key.
        if (authKey == null || authKey.isEmpty() || "OPTIONS".equals(request.getMethod())
            || authKey.equals(request.getHeader("TrnAuth")))
        {
            chain.doFilter(request, response);
        }
        else
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
