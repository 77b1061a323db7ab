/*
 * Shared base for Struts 2 actions. Struts calls the aware-interface setters to inject the
 * request, response, servlet context, session map and application map, and separate setters accept
 * the group, user and application DAOs for subclasses to use. setSession also reads the User
 * stored under "user", so subclasses can use the user field once the session has been injected.
 */
package action;

import com.opensymphony.xwork2.ActionSupport;

import dao.ApplicationDAO;
import dao.GroupDAO;
import dao.UserDAO;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import model.User;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ApplicationAware;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;
import org.apache.struts2.util.ServletContextAware;

public class BaseAction extends ActionSupport implements ServletRequestAware, ServletResponseAware, SessionAware, ServletContextAware, ApplicationAware {
	
	private static final long serialVersionUID = 6777619411860344267L;

	/**
	 * Named after the runtime subclass, so each action logs under its own class name.
	 */
	public Logger log=Logger.getLogger(this.getClass().getName());
	
	protected HttpServletRequest httpServletRequest;
	protected HttpServletResponse httpServletResponse;
	protected ServletContext servletContext;
	protected Map sessionMap;
	protected Map applicationMap;
	
	protected GroupDAO groupDAO;
	protected UserDAO userDAO;
	protected ApplicationDAO applicationDAO;
	
	public ApplicationDAO getApplicationDAO() {
		return applicationDAO;
	}

	public void setApplicationDAO(ApplicationDAO applicationDAO) {
		this.applicationDAO = applicationDAO;
	}

	public GroupDAO getGroupDAO() {
		return groupDAO;
	}

	public void setGroupDAO(GroupDAO groupDAO) {
		this.groupDAO = groupDAO;
	}

	public UserDAO getUserDAO() {
		return userDAO;
	}

	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	/**
	 * Null until setSession runs, and still null when the session holds no "user" entry.
	 */
	protected User user;
	/**
	 * Stored by setJson for subclasses; this class never reads it.
	 */
	protected boolean json;
	
	public void setServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	public void setSession(Map sessionMap) {
		this.sessionMap = sessionMap;
		user = (User) sessionMap.get("user");
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setApplication(Map applicationMap) {
		this.applicationMap = applicationMap;
	}
	
	/**
	 * Accepts an r value and keeps nothing of it.
	 */
	public void setR(String r) {		
	}
	
	public void setJson(boolean json) {
		this.json = json;
	}
	
	public void setServletResponse(HttpServletResponse httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
	}
}
