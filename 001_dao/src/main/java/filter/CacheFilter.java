/*
 * Serves a fixed set of YUI JavaScript files from memory. init reads each file once from the
 * /yui2.7 and /yui web directories into a map keyed by bare file name. doFilter answers any .js
 * request whose last path segment equals one of those keys straight from the map and passes every
 * other request down the chain. The map is filled only in init and is only read afterwards.
 */
package filter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class CacheFilter implements Filter{
    private ServletContext servletContext;
    
    private String yui27;
    
    private String yui;
    
    /**
     * Keys are file names without directories, so a request for any path ending in /dom-min.js
     * gets the cached text, whatever folder it names.
     */
    private Map<String, String> cache;
    
    /**
     * Reads the whole file as text in the platform default charset, 1024 chars at a time. On an
     * IOException the stack trace is printed and the text read so far is returned, which is an
     * empty string when the file cannot be opened; that empty entry is still cached and served.
     */
    private String getContent(File file) {
        StringBuilder content = new StringBuilder(150000);
        int bufferLength = 1024;
        char[] buffer = new char[bufferLength];
        
        int count;
        
        try (FileReader reader = new FileReader(file)) {
            while(true) {
                count = reader.read(buffer, 0, bufferLength);
                if (count != -1) {
                    content.append(buffer, 0, count);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } 
        return content.toString();
    }
    
    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        // getRealPath turns the web-app relative folders into disk paths, and each file below is
        // located relative to one of these two directories.
        yui27 = servletContext.getRealPath("/yui2.7");
        yui = servletContext.getRealPath("/yui");
        cache = new HashMap<String, String>();
        
        File file;
        
        file = new File(yui27, "build/yahoo/yahoo-min.js");
        cache.put("yahoo-min.js", getContent(file));
        
        file = new File(yui27, "build/event/event-min.js");
        cache.put("event-min.js", getContent(file));
        
        file = new File(yui27, "build/yahoo-dom-event/yahoo-dom-event.js");
        cache.put("yahoo-dom-event.js", getContent(file));
        
        file = new File(yui27, "build/dom/dom-min.js");
        cache.put("dom-min.js", getContent(file));
        
        file = new File(yui27, "build/connection/connection-min.js");
        cache.put("connection-min.js", getContent(file));
        
        file = new File(yui27, "build/element/element-min.js");
        cache.put("element-min.js", getContent(file));
        
        file = new File(yui27, "build/dragdrop/dragdrop-min.js");
        cache.put("dragdrop-min.js", getContent(file));
        
        // utilities.js is the only entry read from the /yui directory; every other entry comes
        // from /yui2.7.
        file = new File(yui, "build/utilities/utilities.js");
        cache.put("utilities.js", getContent(file));
        
        file = new File(yui27, "build/container/container-min.js");
        cache.put("container-min.js", getContent(file));
        
        file = new File(yui27, "build/container/container_core-min.js");
        // The file on disk is container_core-min.js but its key uses a hyphen, so only requests
        // ending in container-core-min.js are served from this entry.
        cache.put("container-core-min.js", getContent(file));
        
        file = new File(yui27, "build/resize/resize-min.js");
        cache.put("resize-min.js", getContent(file));
        
        file = new File(yui27, "build/animation/animation-min.js");
        cache.put("animation-min.js", getContent(file));
        
        file = new File(yui27, "build/datasource/datasource-min.js");
        cache.put("datasource-min.js", getContent(file));
        
        file = new File(yui27, "build/datatable/datatable-min.js");
        cache.put("datatable-min.js", getContent(file));
        
        file = new File(yui27, "build/logger/logger-min.js");
        cache.put("logger-min.js", getContent(file));
        
        file = new File(yui27, "build/menu/menu-min.js");
        cache.put("menu-min.js", getContent(file));
        
        file = new File(yui27, "build/button/button-min.js");
        cache.put("button-min.js", getContent(file));
        
        file = new File(yui27, "build/layout/layout-min.js");
        cache.put("layout-min.js", getContent(file));
        
        file = new File(yui27, "build/json/json-min.js");
        cache.put("json-min.js", getContent(file));

    }
    
    @Override
    public void destroy() {

    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        
        HttpServletRequest req = (HttpServletRequest)request;
        
        String reqUri = req.getRequestURI();
        
        if (reqUri.endsWith(".js")) {
            // Takes the text after the last slash, e.g. /ctx/js/json-min.js gives json-min.js,
            // which is then looked up in the cache.
            int index = reqUri.lastIndexOf("/");
            String fileName = reqUri.substring(index + 1);
            String content = cache.get(fileName);
            if (content != null) {
                // The chain is not called on a hit, so no later filter or servlet sees requests
                // answered from the cache.
                response.getWriter().print(content);
            } else {
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

}
