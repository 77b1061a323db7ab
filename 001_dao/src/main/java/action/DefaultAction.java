/*
 * Catch-all handler that serves static files from a group's website directory, chosen by the first
 * path segment after the context path. The rest of the path is resolved under that directory and
 * is served only if it stays inside it. An empty path goes to the configured default page or to
 * login, and anything not found ends in ERROR with "Resource not found".
 */
package action;

import dao.DAOException;
import dao.GroupDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import model.Group;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;

import util.Config;
import util.WebUtil;

public class DefaultAction extends BaseAction implements
		ServletRequestAware, ServletResponseAware {

	private static final long serialVersionUID = -4584920L;

	private HttpServletRequest httpServletRequest;

	private HttpServletResponse httpServletResponse;

	private GroupDAO groupDAO;

	private Config config;

	private String forwardUri;

	public void setServletRequest(HttpServletRequest servletRequest) {
		this.httpServletRequest = servletRequest;
	}

	public void setServletResponse(HttpServletResponse servletResponse) {
		this.httpServletResponse = servletResponse;
	}

	public void setGroupDAO(GroupDAO groupDAO) {
		this.groupDAO = groupDAO;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	/**
	 * Example: context "/app" and URI "/app/club/docs/a.html" give group "club" and file
	 * "docs/a.html". "/app/club/" becomes "club", then "club/index.html".
	 */
	public String handleAll() {
		String contextPath = httpServletRequest.getContextPath();
		String uri = httpServletRequest.getRequestURI();
		String path = null;
		if(contextPath.equals("/")){
			path = uri.substring(1);
		}else{
			path = uri.substring(contextPath.length() + 1);
		}
		if (path.isEmpty()) {
			String defaultPage = config.getDefaultPage();
			if (defaultPage == null || defaultPage.trim().length() == 0) {
				return LOGIN;
			} else {
				forwardUri = defaultPage.trim();
				return SUCCESS;
			}
		}
		
		// Strips a URL-encoded session id so it is not taken as part of the file name.
		int index = path.indexOf(";jsessionid=");
		if (index != -1) {
			path = path.substring(0, index);
		}
		
		if(path.endsWith("/")){
			path = path.substring(0,path.length()-1);
		}
		index = path.indexOf("/");
		if(index == -1){
			// a bare group name serves the group's index page
			path += "/index.html";
			index = path.indexOf("/");
		}
		
		if (index != -1) {
			String groupName = path.substring(0, index);
			path = path.substring(index + 1);
			Group group = null;
			try {
				group = groupDAO.getGroup(groupName);
			} catch (DAOException e) {
				e.printStackTrace();
			}
			if (group != null) {
				String groupWebsiteDir = WebUtil
						.getGroupWebsiteDir(group.getId());
				File baseDir = new File(groupWebsiteDir);
				File file = new File(baseDir, path);
				// The containment check runs before exists(), so a path using ".." to reach
				// outside the group directory is refused like a missing file.
				if (isWithin(baseDir, file) && file.exists()) {
					sendFile(file);
					// NONE tells Struts the response was written directly and no view should
					// render.
					return NONE;
				}
			}
		}
		httpServletRequest.setAttribute("message",
				"Resource not found");
		return ERROR;
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The base path gets a
	 * trailing separator so that a sibling directory such as "/web/12x" cannot match base
	 * "/web/12".
	 */
	private static boolean isWithin(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the file to the response in 1 KB chunks. An IOException is only logged, so a partly
	 * written response may be left as it stands.
	 */
	private void sendFile(File file) {
		try (FileInputStream fis = new FileInputStream(file)) {
			OutputStream os = httpServletResponse.getOutputStream();
			byte[] buffer = new byte[1024];
			int count = fis.read(buffer);
			while (count != -1) {
				os.write(buffer, 0, count);
				count = fis.read(buffer);
			}
			os.close();
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}

	public String getForwardUri() {
		return forwardUri;
	}

	public void setForwardUri(String forwardUri) {
		this.forwardUri = forwardUri;
	}

}
