/*
 * Guards two URL areas under the context path. Requests under web/ need a session attribute user,
 * and requests under admin/ (except admin_logout) need a session attribute admin. When the
 * attribute is missing, the response is the plain text expired if the query string contains r=;
 * otherwise it is a redirect to the matching login URL. Every other request continues down the
 * chain.
 */
package filter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class CheckSessionFilter implements Filter {	
    protected static final Logger log = Logger.getLogger(CheckSessionFilter.class);
	
    private FilterConfig filterConfig;
    
    private ServletContext servletContext;
    
    /**
     * Cached on the first request and reused for all later ones; after that first request it
     * always ends with a slash.
     */
    private String contextPath;
    
	@Override
    public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		this.servletContext = filterConfig.getServletContext();
    }
	
	@Override
	public void destroy() {

    }
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		
		HttpSession session = req.getSession();
		String reqUri = req.getRequestURI();
		
		if (this.contextPath == null) {
            // A root context yields an empty string, which becomes /; a context of /app becomes
            // /app/. The prefix checks below therefore compare against /web/ or /app/web/.
            this.contextPath = req.getContextPath();
		    if (!this.contextPath.equals("/")) {
		        this.contextPath = this.contextPath + "/";
		    }
		}
		
		if (reqUri.startsWith(this.contextPath + "web/")) {
			if (session.getAttribute("user") == null) {
			    String queryString = req.getQueryString();
			    // indexOf finds r= anywhere in the query, so both ?r=5 and ?a=1&r=5 get the
			    // expired reply instead of a redirect.
			    if (queryString != null && queryString.indexOf("r=") != -1) {
			        PrintWriter pw = response.getWriter();
			        pw.write("expired");
			        pw.close();
                    return;
			    }
				String userLoginURL = getUserLoginURL(req);
				
				res.sendRedirect(userLoginURL);
				return;
			}
		} else if (reqUri.startsWith(this.contextPath + "admin/")
				&& !reqUri.startsWith(this.contextPath + "admin/admin_logout")) {
			
			if (session.getAttribute("admin") == null) {
				String queryString = req.getQueryString();
                if (queryString != null && queryString.indexOf("r=") != -1) {
                    PrintWriter pw = response.getWriter();
                    pw.write("expired");
                    pw.close();
                    return;
                }
                
				String userLoginURL = getAdminLoginURL(req);
				
				res.sendRedirect(userLoginURL);
				return;
			}
		}
				
		chain.doFilter(request, response);
	}
	
	private String getUserLoginURL(HttpServletRequest request) {
		StringBuilder redirectUrl = new StringBuilder(200); 
		
		boolean isSecure = request.isSecure();
		if (isSecure) {
			redirectUrl.append("https://");
		} else {
			redirectUrl.append("http://");
		}
		
		redirectUrl.append(request.getServerName());
		redirectUrl.append(":" + request.getServerPort());
		
		String contextPath = servletContext.getContextPath();
		
		if (contextPath.equals("/")) {
			redirectUrl.append("/");
		} else {
			redirectUrl.append(contextPath + "/");
		}
		
		return redirectUrl.toString();
	}
	
	private String getAdminLoginURL(HttpServletRequest request) {
		StringBuilder redirectUrl = new StringBuilder(200); 
		
		boolean isSecure = request.isSecure();
		if (isSecure) {
			redirectUrl.append("https://");
		} else {
			redirectUrl.append("http://");
		}
		
		redirectUrl.append(request.getServerName());
		redirectUrl.append(":" + request.getServerPort());
		
		String contextPath = servletContext.getContextPath();
		if (contextPath.equals("/")) {
			redirectUrl.append("/");
		} else {
			redirectUrl.append(contextPath + "/");
		}
		
		redirectUrl.append("myadmin");
		
		return redirectUrl.toString();
	}

}
