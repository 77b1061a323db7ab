/*
 * Serves per-group websites chosen by host name. doFilter resolves the host to a Group, either as
 * a subdomain of WebUtil.DOMAIN or as a group's own domain, and passes the request on when no
 * group matches. For a matched group it first tries the /open, /download and /common actions in
 * handleAction. Otherwise it maps the URI onto the group's website directory: .html and .form
 * files are rendered as FreeMarker templates, other files are streamed as bytes, and missing files
 * get the notFound template. Each requested path is checked with isWithinDirectory against its
 * base directory.
 */
package filter;

import dao.DAOException;
import dao.GroupDAO;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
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
import javax.servlet.http.HttpServletResponse;

import manager.FileManager;
import manager.SearchManager;

import model.Group;

import org.springframework.context.ApplicationContext;

import util.GroupUtil;
import util.U;
import util.Util;
import util.WebUtil;

public class GroupFilterDispatcher implements Filter {
		
	private static final String NOT_FOUND_TEMPLATE = "template/notFound.html";
	
	private static final String TEMPLATE_EXTENSION = "html";
	
	private static final String FORM_EXTENSION = "form";
		
    private FilterConfig filterConfig;
    
    ServletContext servletContext;
    
    /**
     * Set in init from the first servlet-context attribute that is a Spring ApplicationContext.
     * doFilter fetches the groupDAO bean from it, so such an attribute must exist before the first
     * host-routed request.
     */
    ApplicationContext appContext;
	
	@Override
    public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		this.servletContext = filterConfig.getServletContext();
		
		Enumeration attNames = servletContext.getAttributeNames();
		while (attNames.hasMoreElements()) {
			String attName = (String)attNames.nextElement();
			Object att = servletContext.getAttribute(attName);
			if (att instanceof ApplicationContext) {
				this.appContext = (ApplicationContext)att;
				break;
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
		
		String reqUri = req.getRequestURI();
		
		// Requests ending in .action and requests to localhost bypass group routing entirely.
		if (reqUri.endsWith(".action")) {
			chain.doFilter(request, response);
			return;
		}
		
		// The host is lowercased, so WebUtil.DOMAIN must be lowercase for the comparisons below to
		// match.
		String serverName = request.getServerName().toLowerCase();
		
		// localhost
		if (serverName.equals("localhost")) {
			chain.doFilter(request, response);
			return;
		}
		
		Group group = null;		

		GroupDAO groupDAO = (GroupDAO)appContext.getBean("groupDAO");
		
		// 无domain name
		if (WebUtil.DOMAIN == null || WebUtil.DOMAIN.length() == 0) {
			chain.doFilter(request, response);
			return;
		}
		// 主域名直接访问
		if (serverName.equals(WebUtil.DOMAIN)) {
			chain.doFilter(request, response);
			return;
		}
		
		// 已分配子域名
		if (serverName.endsWith("." + WebUtil.DOMAIN)) {
			// Strips the dot and the domain suffix. With DOMAIN example.com, the name
			// team1.example.com has length 17; 17 minus 11 minus 1 gives 5, so groupName is team1.
			String groupName = serverName.substring(0, serverName.length() - WebUtil.DOMAIN.length() - 1);
			
			// A DAOException is handled like an unknown group: group stays null and the request
			// continues down the chain unchanged.
			try {
				group = groupDAO.getGroup(groupName);
			} catch (DAOException e) {

			}
			
			// 错误的子域名
			if (group == null) {
				chain.doFilter(request, response);
				return;
			}
		}
		
		// 未分配子域名
		else {
			if (serverName.startsWith("www.")) {
				serverName = serverName.substring(4);
			}
			try {
				group = groupDAO.getGroupByDomain(serverName);
			} catch (DAOException e) {

			}
		}
		
		if (group == null) {
			chain.doFilter(request, response);
			return;
		}
				
		if (group != null) {
			
			// Actions are checked before any file lookup; a true result means handleAction has
			// settled the response.
			if (handleAction(group, req, res)) {
				return;
			}
			
			String websiteDir = WebUtil.getGroupWebsiteDir(group.getId());
			
			// The URI without its leading slash is taken relative to the group's website
			// directory, and the root URI / maps to index.html.
			String resource = reqUri.substring(1);
			if (resource.length() == 0) {
				resource = "index.html";
				response.setContentType("text/html");
			}
			
			// website/index.html
	
			File resourceFile = new File(websiteDir, resource);
			
			// Canonical-path check: a resource that resolves outside websiteDir is dropped and
			// answered with the not-found page.
			if (!isWithinDirectory(new File(websiteDir), resourceFile)) {
				resourceFile = null;
			}
			
			Configuration freemarkerConfig = new Configuration();
			
			Template template = null;
			
            
			if (resourceFile != null) {    			
				
    			// If WebUtil returns a path for the file, that path is served instead; a null
    			// return keeps the unversioned file.
    			String pathWithVersion = WebUtil.getPathWithVersion(resourceFile.getAbsolutePath());
    			
    			if (pathWithVersion != null) {				
    				resourceFile = new File(pathWithVersion);
    			}	
			}
			
			if (resourceFile == null || !resourceFile.exists()) {				
				// The not-found page is loaded from the web-app root, not from the group's
				// directory, and is rendered with an empty model. Errors during rendering are
				// ignored.
				freemarkerConfig.setDirectoryForTemplateLoading(new File(this.filterConfig.getServletContext().getRealPath("/")));
 				
				freemarkerConfig.setObjectWrapper(new DefaultObjectWrapper());
				template = freemarkerConfig.getTemplate(NOT_FOUND_TEMPLATE);

				try {
					template.process(new HashMap(), response.getWriter());
				} catch (Exception e) {
				}
			
				response.getWriter().flush();
			} else {
			
				// Only the extension decides the branch: names ending in .html or .form are
				// templates, and anything else, e.g. logo.png or data.xls, is copied byte for
				// byte.
				if (!resource.endsWith("." + TEMPLATE_EXTENSION) && !resource.endsWith("." + FORM_EXTENSION)) {
					
					// css, js, png, gif, jpg, xls.....
					
					sendResource(response, resourceFile);
				} else {
					
					// html, form

					U.p("endsWith template or form ext. Renewed. ");
					
					response.setContentType("text/html");
					freemarkerConfig.setDirectoryForTemplateLoading(new File(websiteDir));	 					
					freemarkerConfig.setObjectWrapper(new DefaultObjectWrapper());
					
					String templateName = Util.getDisplayPathWithoutBase(websiteDir, resourceFile.getAbsolutePath());

					template = freemarkerConfig.getTemplate(templateName);
					
					// The template model holds the group, plus a FileManager and a SearchManager
					// for this group, each under a long and a short name. The two SearchManager
					// names hold separate instances.
					Map root = new HashMap();
					root.put("group", group);	
					
					long groupId = group.getId();
					
					FileManager fileManager = new FileManager(groupId, servletContext, request);			
					root.put("fileManager", fileManager);
					root.put("fm", fileManager);						

					root.put("searchManager", new SearchManager(groupId, req));
					root.put("sm", new SearchManager(groupId, req));					
					
					try {
						template.process(root, response.getWriter());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					response.getWriter().flush();
				}
			}
		} else {
			chain.doFilter(request, response);
		}
    }
	
	/**
	 * Copies the file to the response output stream in 1024-byte chunks, then closes that stream,
	 * so nothing more can be written to the response afterwards.
	 */
	private void sendResource(ServletResponse response, File resourceFile) 
        throws IOException {
		
		try (FileInputStream fis = new FileInputStream(resourceFile)) {
			OutputStream os = response.getOutputStream();
		
			byte[] buffer = new byte[1024];
		
			int i = fis.read(buffer);
			while (i != -1) {
				os.write(buffer, 0, i);			
				i = fis.read(buffer);						
	    	}
			os.close();		
		}
	} 
	
	private void sendTextResource(ServletResponse response, File resourceFile) 
    throws IOException {
	
		FileInputStream fis = new FileInputStream(resourceFile);
		PrintWriter writer = response.getWriter();
		
        FileReader fr = new FileReader(resourceFile);
        
		char[] buffer = new char[1024];
		
		int i = fr.read(buffer);
		while (i != -1) {
			writer.write(buffer, 0, i);			
			i = fr.read(buffer);						
    	}
		writer.close();		
		fr.close();
	} 
	
	/**
	 * 处理特定action, 例如openFile, download
	 */
	private boolean handleAction(Group group, HttpServletRequest request, HttpServletResponse response) {		
		// Returns true when the URI is an action and the response is settled, or false to let
		// doFilter continue. /open and /download always return true, even when path is missing,
		// resolves outside the group's base directory or has no versioned file; in those cases the
		// response stays empty.
		String reqUri = request.getRequestURI();
		if (reqUri.equals("/open")) {
						
			String rawPath = request.getParameter("path");
			
			if (rawPath != null && rawPath.length() != 0) {
				
				String correctPath = GroupUtil.correctPath(rawPath);
				
				File groupBaseDirFile = new File(WebUtil.getGroupFullBaseDir(group.getId()));
			
				// The corrected path is appended to the base directory as a string, and
				// isWithinDirectory then rejects any result whose canonical form lies outside that
				// directory.
				File theFile = new File(groupBaseDirFile + correctPath);
				
				if (!isWithinDirectory(groupBaseDirFile, theFile)) {
					return true;
				}
								
				String originalFilePath = theFile.getPath();
				
				String filePath = WebUtil.getPathWithVersion(originalFilePath);
					
				if (filePath != null) {
					File file = new File(filePath);
					try {
						sendResource(response, file);
					} catch (IOException e) {
						
					}
				}
			}
			
			return true;
				
		} else if (reqUri.equals("/download")) {
									
			String path = request.getParameter("path");
			
			if (path != null && path.length() != 0) {
				
				path = GroupUtil.correctPath(path);
				
				File groupBaseDirFile = new File(WebUtil.getGroupFullBaseDir(group.getId()));
				
				File theFile = new File(groupBaseDirFile + path);
				
				if (!isWithinDirectory(groupBaseDirFile, theFile)) {
					return true;
				}
				
				String tempFileName = theFile.getName();						
				
				String originalFilePath = theFile.getPath();
				
				String filePath = WebUtil.getPathWithVersion(originalFilePath);
						
				if (filePath != null) {
					File file = new File(filePath);
				
					/*
					 * Set HTTP headers for file download
					 */
				
					response.setHeader("content-type", "application/octet-stream");
					response.setHeader("content-disposition", "attachment; filename=" + tempFileName);
				
					try {
						sendResource(response, file);
					} catch (IOException e) {
			
					}
				}
			}
			
			return true;
		} else if (reqUri.equals("/common")) {
			String resourcePath = request.getParameter("path");
			
			// A /common request without path returns false, so doFilter goes on to treat /common
			// as an ordinary website file.
			if (resourcePath == null || resourcePath.length() == 0) {
				return false;
			}
			
			// 只filter web root path的js, css, jpg, gif, png, html 等资源文件
			if (resourcePath.charAt(0) != '/') {
				resourcePath = "/" + resourcePath;
			}
			
			String extension = Util.getFileExtension(resourcePath).toLowerCase();
			
			// Only these extensions are served from the web-app root; any other extension returns
			// false and falls through to the group's website lookup. A listed file that is missing
			// or outside the root still returns true, with an empty response.
			if (extension.equals("js")
					|| extension.equals("css")
					|| extension.equals("png")
					|| extension.equals("gif")
					|| extension.equals("jpg")
					|| extension.equals("jpeg")
					|| extension.equals("html")) {
				File resourceFile = new File(servletContext.getRealPath(resourcePath));
				File webRootDir = new File(servletContext.getRealPath("/"));
				
				if (isWithinDirectory(webRootDir, resourceFile) && resourceFile.exists()) {
					try {
						sendResource(response, resourceFile);
					} catch (Exception e) {
					}
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The base gets a trailing
	 * separator, so /data/g1 accepts /data/g1/x and itself but not /data/g10/x. Any IOException
	 * counts as outside.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
