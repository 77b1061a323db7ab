/*
 * Starts the application as the web container would, running Spring's ContextLoaderListener and
 * then StartListener on a mock servlet context rooted at the web folder. It checks what the start
 * leaves: the Config bean published as a context attribute, WebUtil's static paths and domain, a
 * working main database and the default application list. A second test drives
 * ApplicationStatusFilter with a Config set by hand, checking that the off status blocks ordinary
 * pages but not admin ones.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import action.JobTestCase;
import dao.ApplicationDAO;
import dao.UserDAO;
import filter.ApplicationStatusFilter;
import model.Application;

/**
 * The start as web.xml joins it: Spring's listener, then the start listener, on a servlet context.
 */
public class StartListenerTest {

    @Test
    public void startPublishesConfigAndDaosReachTheDatabase() throws Exception {
        // freshBase shuts down any pool left by earlier tests. The baseDir property then names the
        // folder the start should use instead, as the check on WebUtil.BASE_DIR confirms.
        JobTestCase.freshBase();
        File baseDir = Files.createTempDirectory("start").toFile();
        System.setProperty("baseDir", baseDir.getAbsolutePath());
        MockServletContext servletContext = new MockServletContext("web", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
        ServletContextEvent event = new ServletContextEvent(servletContext);
        // The loader runs first, as in web.xml, so the application context is on the servlet
        // context when StartListener starts.
        new ContextLoaderListener().contextInitialized(event);
        new StartListener().contextInitialized(event);

        Config config = (Config) servletContext.getAttribute(WebUtil.SERVLET_CONTEXT_KEY_CONFIG);
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        assertSame(context.getBean("config"), config);
        assertEquals(Config.APP_STATUS_ON, config.getAppStatus());
        assertEquals(baseDir.getAbsolutePath(), WebUtil.BASE_DIR);
        assertEquals("groups.test", WebUtil.DOMAIN);
        assertTrue(new File(WebUtil.APP_PATH + "WEB-INF/classes/countries.txt").isFile());
        // groupDAO and siteDAO are one and the same bean instance.
        assertSame(context.getBean("groupDAO"), context.getBean("siteDAO"));

        UserDAO userDAO = (UserDAO) context.getBean("userDAO");
        // The database answers with the country list, Afghanistan first, and its files lie in the
        // db folder under baseDir.
        assertEquals("Afghanistan", userDAO.getAllCountries().get(0).getName());
        assertTrue(new File(baseDir, "db").isDirectory());

        // the default applications that new users get; a second start does not double them
        ApplicationDAO applicationDAO = (ApplicationDAO) context.getBean("applicationDAO");
        assertEquals(5, applicationDAO.getAllApplications().size());
        new StartListener().contextInitialized(event);
        List<Application> applications = applicationDAO.getAllApplications();
        assertEquals(5, applications.size());
        // The second application in the list points at /web/groups.
        assertEquals("/web/groups", applications.get(1).getUri());
        // Clears the property set above so it does not carry into other tests in the same JVM.
        System.clearProperty("baseDir");
    }

    /**
     * With the status off, /login is forwarded to /off.html and goes no further, while an /admin
     * page still passes. After switching on, /login passes.
     */
    @Test
    public void applicationOffAnswersOffPageButAdminPages() throws Exception {
        MockServletContext servletContext = new MockServletContext();
        Config config = new Config();
        config.setAppStatus(Config.APP_STATUS_OFF);
        servletContext.setAttribute(WebUtil.SERVLET_CONTEXT_KEY_CONFIG, config);
        ApplicationStatusFilter filter = new ApplicationStatusFilter();
        filter.init(new MockFilterConfig(servletContext));

        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(servletContext, "GET", "/login"), response, chain);
        assertEquals("/off.html", response.getForwardedUrl());
        assertNull(chain.getRequest());

        chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(servletContext, "GET", "/admin/Group_listMembersByAdmin"),
                new MockHttpServletResponse(), chain);
        assertTrue(chain.getRequest() != null);

        // Changing the status on the same Config object, without calling init again, is enough, so
        // the filter reads the status on each request.
        config.setAppStatus(Config.APP_STATUS_ON);
        chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(servletContext, "GET", "/login"), new MockHttpServletResponse(), chain);
        assertTrue(chain.getRequest() != null);
    }
}
