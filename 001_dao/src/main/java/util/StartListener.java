package util;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the web app after the Spring context: publishes the Config and the paths that WebUtil and
 * DataSourceFactory read, before the first request opens the database.
 */
public class StartListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();
        Config config = (Config) WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext)
                .getBean("config");
        String appPath = servletContext.getRealPath("/");
        WebUtil.APP_PATH = appPath.endsWith("/") ? appPath : appPath + "/";
        WebUtil.BASE_DIR = config.getBaseDir();
        WebUtil.DOMAIN = config.getDomain();
        servletContext.setAttribute(WebUtil.SERVLET_CONTEXT_KEY_CONFIG, config);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
