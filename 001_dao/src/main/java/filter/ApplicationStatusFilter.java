/*
 * Gates requests on the application status kept in the shared Config. While the status is
 * APP_STATUS_OFF, only URIs that match an allow-list of admin, login, captcha, setup and
 * static-asset paths reach the chain, and every other request is forwarded to /off.html. Otherwise
 * all requests pass through unchanged.
 */
package filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import util.Config;
import util.WebUtil;

public class ApplicationStatusFilter implements Filter{
    private FilterConfig filterConfig;
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }
    
    @Override
    public void destroy() {

    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        String reqUri = req.getRequestURI();
        
        ServletContext servletContext = filterConfig.getServletContext();
        // The Config must already be stored under WebUtil.SERVLET_CONTEXT_KEY_CONFIG before the
        // first request. It is read on every request, so a status change applies to the next
        // request without reinitializing the filter.
        Config config = (Config)servletContext.getAttribute(WebUtil.SERVLET_CONTEXT_KEY_CONFIG);
        if (config.getAppStatus() == Config.APP_STATUS_OFF) {
            
            // Each test matches the substring anywhere in the URI, so /ctx/web/js/app.js passes
            // because it contains /web/js/.
            if (reqUri.indexOf("myadmin") != -1
                    || reqUri.indexOf("User_getCaptchaImage") != -1
                    || reqUri.indexOf("admin_login") != -1
                    || reqUri.indexOf("admin_initConfig") != -1 
                            || reqUri.indexOf("admin_startApp") != -1
                    || reqUri.indexOf("/admin/") != -1
                    || reqUri.indexOf("/web/js/") != -1
                    || reqUri.indexOf("/default/") != -1
                    || reqUri.indexOf("/library/") != -1
                    || reqUri.indexOf("/library/") != -1) {
                chain.doFilter(request, response); 
                return;
            } else {
                // A forward, not a redirect, so the browser keeps the requested URL while the off
                // page is shown.
                RequestDispatcher rd = request.getRequestDispatcher("/off.html");
                rd.forward(request, response);
                return;
            }
            
        } else {
            chain.doFilter(request, response);
        }
    }

}
