/*
 * Requires a logged-in session for each request whose last URI segment is not listed as an
 * insecure asset. The init parameter insecure-assets gives a comma-separated list of exact names
 * or *.ext patterns. For any other resource without a session attribute user, doFilter redirects
 * to login, carrying the request parameters and a redir value that rebuilds the original relative
 * URL.
 */
package filter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SecurityFilter implements Filter {	

	private List<String> insecureAssetTokens;
	
	public SecurityFilter() {
        this.insecureAssetTokens = new ArrayList<String>();
    }  
	
	@Override
    public void init(FilterConfig filterConfig) throws ServletException {
		String insecureAssets = filterConfig.getInitParameter("insecure-assets");
				
		if (insecureAssets != null) {
			StringTokenizer tokenizer = new StringTokenizer(insecureAssets, ",");
			while (tokenizer.hasMoreTokens()) {
				// Tokens are trimmed, so the value login.jsp, *.css yields login.jsp and *.css.
				this.insecureAssetTokens.add(tokenizer.nextToken().trim());
			}
		}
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
		// path parameters (";name=value") are no part of the resource's name
		String reqUri = req.getRequestURI().replaceAll(";[^/]*", "");
		
		int index = reqUri.lastIndexOf("/");
		// Only the last segment is checked, so /web/a/login.jsp and /login.jsp are treated alike,
		// and a URI ending in / gives an empty name.
		String resource = reqUri.substring(index + 1);

		if (!isInsecureAsset(resource)) {
			if (session == null || session.getAttribute("user") == null) {
			
				/*
				 * URL example:
				 * 
				 * http://localhost:8080/web/login.jsp
				 * http://localhost:8080/web/myActivity.jsp?forwardAction=Activity_read&id=165
				 * 
				 * 1. Get protocol: HTTP or HTTPS
				 * 2. Get server name:  localhost
				 * 3. Get local port: 8080
				 * 4. Get the path relative to the context path
				 */
				String protocol = null;
				if (req.isSecure()) {
					protocol = "https";
				} 
				else {
					protocol = "http";
				}
				
				String serverName = req.getServerName();
				
				int localPort = req.getLocalPort();
				
				String contextPath = req.getContextPath();
				int contextPathLength = contextPath.length();
				
				String relativeUri = null;
				// Removes the context path and the slash after it. With context /app,
				// /app/web/x.jsp gives web/x.jsp; with the root context only the leading slash is
				// removed.
				if (contextPathLength == 1) {
					relativeUri = reqUri.substring(1);
				} else {
					relativeUri = reqUri.substring(contextPathLength + 1);
				}
				
				/*
				 * Get redirection URL and parameters
				 */
				StringBuilder redirectUrl = new StringBuilder(100);
				redirectUrl.append(relativeUri);
				redirectUrl.append("?");
				
				Enumeration paramNames = request.getParameterNames();		
				
				// redirectUrl和loginUri都去掉了 userName和password
				StringBuilder loginUri = new StringBuilder("login?");
				while (paramNames.hasMoreElements()) {
					String paramName = (String)paramNames.nextElement();
					
					String value = URLEncoder.encode(request.getParameter(paramName), "UTF-8");
					
					// userName and every parameter whose name starts with password are left out of
					// both URLs.
					if (paramName.equals("userName") || paramName.startsWith("password")) {
						continue;
					}
					loginUri.append(paramName + "=" + value + "&");
					
					redirectUrl.append(paramName + "=" + value + "&");
				}
				
				// Drops the trailing ? when there were no parameters, or the trailing & after the
				// last one.
				char lastCharacter = redirectUrl.charAt(redirectUrl.length() - 1);
				
				if (lastCharacter == '?' || lastCharacter == '&') {
					redirectUrl.deleteCharAt(redirectUrl.length() - 1);
				}
							
				// Example: /app/web/my.jsp?id=165 gives
				// login?id=165&redir=web%2Fmy.jsp%3Fid%3D165, a relative redirect resolved against
				// the current request URI.
				loginUri.append("redir=" + URLEncoder.encode(redirectUrl.toString(), "UTF-8"));
				
				res.sendRedirect(loginUri.toString());
				return;			
			}
		}
		chain.doFilter(request, response);
	}



	/**
	 * Tries the exact name first, then the suffix from the last dot, so style.min.css checks
	 * *.css. Matching is case-sensitive, and a name without a dot only matches an exact entry.
	 */
	private boolean isInsecureAsset(String resource) {
		
		// 每次请求都进入该方法
		
		if (this.insecureAssetTokens.contains(resource)) {
			return true;
		}
		
		int index = resource.lastIndexOf(".");
		// no extension
		if (index == -1) {
			return false;
		}
		String extension = resource.substring(index);
		if (this.insecureAssetTokens.contains("*" + extension)) {
			return true;
		}
		
		return false;
	}
}
