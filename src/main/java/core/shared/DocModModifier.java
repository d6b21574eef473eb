package core.shared;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * Documents can be rewritten in place within the same second, so their modification date is no
 * safe cache key: this filter keeps Last-Modified off responses, and clients revalidate on the ETag.
 */
public class DocModModifier extends HttpFilter
{
    private static final String LAST_MODIFIED = "Last-Modified";

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        // The response is wrapped rather than edited afterwards, because headers can no longer
        // change once the body is committed.
        chain.doFilter(request, new HttpServletResponseWrapper(response)
        {
            @Override
            public void setHeader(String name, String value)
            {
                // HTTP header names are case-insensitive, so every spelling of the name is held
                // back.
                if (!LAST_MODIFIED.equalsIgnoreCase(name))
                {
                    super.setHeader(name, value);
                }
            }

            @Override
            public void setDateHeader(String name, long date)
            {
                // The same check again, as a date header can be set without going through
                // setHeader.
                if (!LAST_MODIFIED.equalsIgnoreCase(name))
                {
                    super.setDateHeader(name, date);
                }
            }
        });
    }
}
