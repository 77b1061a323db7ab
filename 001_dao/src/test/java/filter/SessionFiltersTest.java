/*
 * Drives three servlet filters directly with mock requests and chains. A filter let a request
 * through when the MockFilterChain recorded it (getRequest is not null) and stopped it when
 * getRequest stays null. Redirects, forwards and written bodies show what the filter answered
 * instead.
 */
package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * The filters that guard pages and serve cached scripts.
 */
public class SessionFiltersTest {

    private final MockServletContext servletContext = new MockServletContext();

    /**
     * Each request built here creates its own session on demand, so the attributes set in one case
     * do not reach another.
     */
    private MockHttpServletRequest request(String uri) {
        return new MockHttpServletRequest(servletContext, "GET", uri);
    }

    /**
     * Without a user, a /web page redirects to the site root; with r=1 the filter answers the text
     * expired instead. An /admin page without an admin goes to /myadmin, and with an Admin in the
     * session the request passes.
     */
    @Test
    public void checkSessionSendsUsersToLoginAndAdminsToMyadmin() throws Exception {
        CheckSessionFilter filter = new CheckSessionFilter();
        filter.init(new MockFilterConfig(servletContext));

        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request("/web/Web_listChildren"), response, new MockFilterChain());
        assertEquals("http://localhost:80/", response.getRedirectedUrl());

        MockHttpServletRequest expired = request("/web/Web_listChildren");
        expired.setQueryString("r=1");
        response = new MockHttpServletResponse();
        filter.doFilter(expired, response, new MockFilterChain());
        assertEquals("expired", response.getContentAsString());

        response = new MockHttpServletResponse();
        filter.doFilter(request("/admin/User_createUserByAdmin"), response, new MockFilterChain());
        assertEquals("http://localhost:80/myadmin", response.getRedirectedUrl());

        MockHttpServletRequest admin = request("/admin/User_createUserByAdmin");
        // getSession() creates the request's session, so the admin attribute is there when the
        // filter runs.
        admin.getSession().setAttribute("admin", new model.Admin());
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(admin, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
    }

    @Test
    public void securityFilterLetsInsecureAssetsPassAndSendsOthersToLogin() throws Exception {
        SecurityFilter filter = new SecurityFilter();
        MockFilterConfig config = new MockFilterConfig(servletContext);
        // The insecure-assets value is a comma-separated list of page names, plus a *.css pattern
        // that matches by extension.
        config.addInitParameter("insecure-assets", "login, register, *.css");
        filter.init(config);

        // The ;jsessionid path parameter is dropped before matching, so /login still passes.
        for (String uri : new String[] {"/login", "/style/site.css", "/login;jsessionid=abc"}) {
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(request(uri), new MockHttpServletResponse(), chain);
            assertNotNull(uri, chain.getRequest());
        }
        // a path parameter makes no page an asset
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request("/insession;x.css"), new MockHttpServletResponse(), chain);
        assertNull(chain.getRequest());

        // A request for a protected page with no user. The redirect to login keeps groupId and
        // page, leaves out userName and password, and adds redir.
        MockHttpServletRequest request = request("/insession");
        request.addParameter("userName", "amy");
        request.addParameter("password", "pw");
        request.addParameter("groupId", "3");
        request.addParameter("page", "a&b");
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        assertNull(chain.getRequest());
        // page=a&b is encoded once as a%26b in the login query. Inside redir the whole
        // "insession?groupId=3&page=a%26b" is encoded again, so ? becomes %3F, = becomes %3D, &
        // becomes %26, and the % of %26 becomes %25, giving a%2526b.
        assertEquals("login?groupId=3&page=a%26b&redir=insession%3FgroupId%3D3%26page%3Da%2526b",
                response.getRedirectedUrl());

        request = request("/insession");
        // With a user in the session, the same page passes.
        request.getSession().setAttribute("user", new model.User());
        chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
    }

    @Test
    public void cacheFilterServesYuiScriptsFromMemory() throws Exception {
        // the web root, where the build lays the npm package yui2
        MockServletContext context = new MockServletContext("web", new FileSystemResourceLoader());
        // Scripts under /yui/build are answered from memory and not passed on, while other scripts
        // go down the chain.
        CacheFilter filter = new CacheFilter();
        filter.init(new MockFilterConfig(context));

        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(context, "GET", "/yui/build/utilities/utilities.js"), response, chain);
        byte[] utilities = Files.readAllBytes(new File("web/yui/build/utilities/utilities.js").toPath());
        // Reading the file as ISO-8859-1 maps each byte to one character, as the mock response
        // decodes its body by default, so the comparison is byte for byte.
        assertEquals(new String(utilities, "ISO-8859-1"), response.getContentAsString());
        assertNull(chain.getRequest());

        chain = new MockFilterChain();
        filter.doFilter(new MockHttpServletRequest(context, "GET", "/web/js/app.js"), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
    }
}
