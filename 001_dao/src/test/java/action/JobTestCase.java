package action;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.struts2.StrutsSpringTestCase;
import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.dispatcher.mapper.ActionMapping;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import dao.DataSourceFactory;
import dao.GroupDAO;
import dao.UserDAO;
import model.User;
import util.SecurityUtil;
import util.WebUtil;

/**
 * Runs the jobs through struts.xml and applicationContext.xml, on a fresh base folder and main
 * database for each test, with mail going to an in-test SMTP server.
 */
public abstract class JobTestCase extends StrutsSpringTestCase {

    protected static final GreenMail greenMail;

    static {
        System.setProperty("smtpHost", "127.0.0.1");
        System.setProperty("smtpPort", "3125");
        System.setProperty("domain", "groups.test");
        greenMail = new GreenMail(new ServerSetup(3125, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
    }

    protected MockHttpSession session;

    /** When set, requests carry it as the captcha's hash cookie. */
    protected String captchaHash;

    /**
     * Points WebUtil at a new base folder and drops the pool, so the next database use creates a
     * new main database there.
     */
    public static File freshBase() throws Exception {
        DataSourceFactory factory = new DataSourceFactory();
        if (WebUtil.BASE_DIR != null) {
            DataSource old = factory.getDataSource();
            try (Connection connection = old.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("SHUTDOWN");
            }
        }
        File base = Files.createTempDirectory("createdata").toFile();
        WebUtil.BASE_DIR = base.getAbsolutePath();
        WebUtil.APP_PATH = new File("web").getAbsolutePath() + "/";
        WebUtil.DOMAIN = "groups.test";
        factory.setDataSource(null);
        return base;
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        freshBase();
        greenMail.purgeEmailFromAllMailboxes();
        session = new MockHttpSession(servletContext);
    }

    /** Runs one POST request in the test's session, as the browser or the client sends it. */
    protected MockHttpServletResponse call(String uri, String... params) throws Exception {
        return callAs("POST", uri, params);
    }

    protected MockHttpServletResponse callAs(String method, String uri, String... params) throws Exception {
        request = new MockHttpServletRequest(servletContext, method, uri);
        request.setSession(session);
        if (captchaHash != null) {
            request.setCookies(new javax.servlet.http.Cookie("hash", captchaHash));
        }
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        response = new MockHttpServletResponse();
        ActionMapping mapping = getActionMapping(request);
        // a new request starts with no action context, as the Struts filter gives it one of its own
        com.opensymphony.xwork2.ActionContext.setContext(null);
        Dispatcher.getInstance().serviceAction(request, response, servletContext, mapping);
        return response;
    }

    protected JSONObject json(String uri, String... params) throws Exception {
        return new JSONObject(call(uri, params).getContentAsString());
    }

    protected UserDAO userDAO() {
        return (UserDAO) applicationContext.getBean("userDAO");
    }

    protected GroupDAO groupDAO() {
        return (GroupDAO) applicationContext.getBean("groupDAO");
    }

    /** An active user, created as the admin creates one. */
    protected User createUser(String userName, String password) throws Exception {
        User user = new User();
        user.setUserName(userName);
        user.setEmail(userName + "@example.com");
        user.setFirstName("First");
        user.setLastName("Last");
        user.setPassword(SecurityUtil.digestPassword(password));
        user.setMaximumStorage(-1);
        user.setMaximumUpBandwidth(-1);
        user.setMaximumDownBandwidth(-1);
        return userDAO().createUserByAdmin(user);
    }

    /** Signs the user in through the login action; the session then holds the user. */
    protected User signIn(String userName, String password) throws Exception {
        session = new MockHttpSession(servletContext);
        call("/login", "emailUserName", userName, "password", password);
        return (User) session.getAttribute("user");
    }

    protected User signedInUser(String userName) throws Exception {
        createUser(userName, "secret123");
        return signIn(userName, "secret123");
    }

    /** The text of the mails that reached the SMTP server, waiting for the expected count. */
    protected String mailTo(String address, int count) throws Exception {
        greenMail.waitForIncomingEmail(5000, count);
        StringBuilder text = new StringBuilder();
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            if (message.getAllRecipients()[0].toString().contains(address)) {
                text.append(new String(readAll(message), "UTF-8"));
            }
        }
        return text.toString();
    }

    private static byte[] readAll(MimeMessage message) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /** Waits for work the actions hand to the executor service. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
