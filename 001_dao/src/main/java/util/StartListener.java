package util;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import dao.ApplicationDAO;
import packager.ApplicationSpecific;

/**
 * Starts the web app after the Spring context: publishes the Config and the paths that WebUtil and
 * DataSourceFactory read, then creates the default applications (failures, as for those that
 * exist, are ignored).
 */
public class StartListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        Config config = (Config) context.getBean("config");
        String appPath = servletContext.getRealPath("/");
        WebUtil.APP_PATH = appPath.endsWith("/") ? appPath : appPath + "/";
        WebUtil.BASE_DIR = config.getBaseDir();
        WebUtil.DOMAIN = config.getDomain();
        servletContext.setAttribute(WebUtil.SERVLET_CONTEXT_KEY_CONFIG, config);
        try {
            ApplicationSpecific appSpecific = (ApplicationSpecific) Class
                    .forName(Licensee.APPLICATION_SPECIFIC_CLASS_NAME).newInstance();
            appSpecific.createDefaultApplications((ApplicationDAO) context.getBean("applicationDAO"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
