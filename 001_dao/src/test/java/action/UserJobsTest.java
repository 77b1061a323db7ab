/*
 * Runs the user-facing and admin jobs end to end by building requests with JobTestCase's call
 * helpers, which send them through the Struts dispatcher in one mock session. Each test starts on
 * a fresh base folder with the SMTP server's mailboxes emptied, so user counts and received mail
 * begin at zero. Registration and password reset pass the captcha by putting CaptchaUtil's hash of
 * a known word in the hash cookie and posting that same word. Mailed links are read back from the
 * in-test SMTP server, and their codes are pulled out with regular expressions and posted to the
 * confirming action.
 */
package action;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletResponse;

import com.quaralio.captcha.CaptchaUtil;

import model.Group;
import model.User;
import util.SecurityUtil;

/**
 * The user jobs of UserAction, CaptchaAction and AdminAction, through struts.xml.
 */
public class UserJobsTest extends JobTestCase {

    /**
     * The captcha word that every registration and reset in this class answers with; its hash goes
     * in the cookie so that the word and the cookie match.
     */
    private static final String WORD = "abcdef";

    /**
     * Builds a registration POST from a set of valid defaults, overridden by the key, value pairs
     * in more, and returns the page text. The LinkedHashMap keeps the default order and lets a
     * later pair replace a default with the same key. For example, "password","short" replaces
     * "secret123" instead of adding a second password parameter.
     */
    private String register(String userName, String email, String... more) throws Exception {
        // The cookie is set only when the test has not chosen one, so a test can set a wrong hash
        // first to make the captcha fail.
        if (captchaHash == null) {
            captchaHash = CaptchaUtil.getHash(WORD);
        }
        java.util.Map<String, String> params = new java.util.LinkedHashMap<String, String>();
        String[] defaults = {"userName", userName, "email", email, "firstName", "Amy", "lastName", "Lee",
            "password", "secret123", "confirmPassword", "secret123", "captchaWord", WORD};
        for (int i = 0; i < defaults.length; i += 2) {
            params.put(defaults[i], defaults[i + 1]);
        }
        // more must hold key, value pairs; with an odd length, reading the value of the last key
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        // Flattens the map back into the alternating key, value array that call expects.
        java.util.List<String> all = new java.util.ArrayList<String>();
        for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
            all.add(entry.getKey());
            all.add(entry.getValue());
        }
        return call("/register", all.toArray(new String[0])).getContentAsString();
    }

    /**
     * Returns the first capture group of the first match of regex in text, and fails the test with
     * the regex as its message when nothing matches.
     */
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }

    public void testCaptchaImageComesWithItsHashCookie() throws Exception {
        MockHttpServletResponse response = call("/User_getCaptchaImage");
        Cookie cookie = response.getCookie("hash");
        assertEquals(40, cookie.getValue().length());
        assertEquals("image/jpeg", response.getContentType());
        byte[] image = response.getContentAsByteArray();
        // FF D8 is the JPEG start-of-image marker, so the body is a real JPEG and not only
        // labelled as one.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
    }

    public void testRegistrationMailsLinkThatActivatesTheAccount() throws Exception {
        assertTrue(register("amylee01", "amy@example.com").contains("Registration was successful"));
        // Before the account is confirmed, the login puts no user in the session, so signIn
        // returns null.
        assertNull(signIn("amylee01", "secret123"));

        String mail = mailTo("amy@example.com", 1);
        // \w+ stops at the & before userName, so the group holds just the confirmation code from
        // the mailed link.
        String code = find("c\\?c=(\\w+)&userName=amylee01", mail);
        assertTrue(call("/c", "c", code, "userName", "amylee01").getContentAsString().contains("confirmed"));
        assertEquals("amylee01", signIn("amylee01", "secret123").getUserName());
        // signIn leaves the login's response in the response field, and its redirect shows where a
        // confirmed user lands.
        assertEquals("/web/documents", response.getRedirectedUrl());
    }

    public void testRegistrationRefusesWrongCaptchaAndInvalidFields() throws Exception {
        // A hash of a different word makes the posted WORD fail the captcha check.
        captchaHash = CaptchaUtil.getHash("other");
        String page = register("amylee01", "amy@example.com");
        assertTrue(page.contains("captcha: incorrect"));
        // Cleared so the next register call sets the matching hash again.
        captchaHash = null;

        // The overrides make several fields invalid at once: a two-character user name, a
        // malformed email, a five-character password and a first name with a digit. Each one is
        // then looked for by its own error label.
        page = register("a1", "not-an-email", "password", "short", "confirmPassword", "short", "firstName", "4my");
        assertTrue(page.contains("userName:"));
        assertTrue(page.contains("email: Invalid email"));
        assertTrue(page.contains("password: Password must be 8-32"));
        assertTrue(page.contains("firstName:"));

        createUser("takenname", "secret123");
        page = register("takenname", "takenname@example.com");
        assertTrue(page.contains("User name has been taken."));
        assertTrue(page.contains("The email has been used"));
        // Only the admin-created user exists, so the refused registration stored nothing.
        assertEquals(1, userDAO().getUserCount());
    }

    /**
     * After five users exist, a sixth is refused both by self-registration and by the admin
     * action, and the count stays at five.
     */
    public void testUserCapStopsRegistrationAndAdminCreation() throws Exception {
        for (int i = 1; i <= 5; i++) {
            createUser("member0" + i, "secret123");
        }
        assertTrue(register("sixthuser", "six@example.com").contains("Maximum number of users reached."));
        // An Admin object in the session, as admin_login leaves one, lets the admin action run for
        // this request.
        session.setAttribute("admin", new model.Admin());
        JSONObject answer = json("/admin/User_createUserByAdmin", "userName", "sixthuser", "email", "six@example.com",
                "firstName", "Six", "lastName", "Th", "password", "secret123", "confirmPassword", "secret123");
        // The admin action answers JSON, with the refusal under errors.usercount.
        assertEquals("Maximum number of users reached.", answer.getJSONObject("errors").getString("usercount"));
        assertEquals(5, userDAO().getUserCount());
    }

    /**
     * The first two wrong passwords get the plain error and the third locks the account. From then
     * on even the right password gets the locked message, and no user is put in the session.
     */
    public void testLoginLocksTheAccountAfterThreeWrongPasswords() throws Exception {
        createUser("lockme01", "secret123");
        for (int i = 1; i <= 2; i++) {
            assertEquals("Wrong username/email or password",
                    json("/login", "emailUserName", "lockme01", "password", "wrong123", "json", "true").getString("message"));
        }
        String locked = "Your account is locked. Please try again later";
        assertEquals(locked, json("/login", "emailUserName", "lockme01", "password", "wrong123", "json", "true").getString("message"));
        assertEquals(locked, json("/login", "emailUserName", "lockme01", "password", "secret123", "json", "true").getString("message"));
        assertNull(session.getAttribute("user"));
    }

    public void testLoginByEmailAnswersJsonAndLogoutEndsTheSession() throws Exception {
        createUser("mailer01", "secret123");
        // A GET on /login returns the form page instead of running the login.
        assertTrue(callAs("GET", "/login").getContentAsString().contains("<form action=\"login\""));
        String idBeforeLogin = session.getId();
        JSONObject answer = json("/login", "emailUserName", "mailer01@example.com", "password", "secret123", "json", "true");
        // The session's id differs after the login, so the login changes the id of the session it
        // was given.
        assertFalse(idBeforeLogin.equals(session.getId()));
        // With json=true the login answers a FORWARD status with the target path, instead of
        // redirecting.
        assertEquals("FORWARD", answer.getString("status"));
        assertEquals("/web/documents", answer.getString("message"));
        assertNotNull(session.getAttribute("user"));

        // /insession answers OK while a user is signed in; logout then redirects to /login and
        // invalidates the session.
        assertEquals("OK", json("/insession").getString("message"));
        assertEquals("/login", call("/logout").getRedirectedUrl());
        assertTrue(session.isInvalid());
    }

    public void testPasswordResetMailsCodeThatChangesThePassword() throws Exception {
        createUser("forgot01", "secret123");
        // A GET on /resetpassword puts the c parameter back into the form as a value.
        assertTrue(callAs("GET", "/resetpassword", "c", "abc").getContentAsString().contains("value=\"abc\""));
        // This flow does not go through register, so the captcha cookie is set here directly.
        captchaHash = CaptchaUtil.getHash(WORD);
        assertEquals("OK", json("/emailpassword", "emailUserName", "forgot01@example.com", "captchaWord", WORD).getString("message"));
        String code = find("resetpassword\\?c=(\\w+)", mailTo("forgot01@example.com", 1));

        // Index 9 holds the value of the c parameter, so the same array is sent again below with
        // only the code swapped.
        String[] reset = {"email", "forgot01@example.com", "password", "newpass123", "confirmPassword", "newpass123",
            "captchaWord", WORD, "c", "wrongcode"};
        // A code that is not the mailed one is refused, and the password stays as it was.
        assertEquals("Invalid or expired reset code.", json("/resetpassword", reset).getString("message"));
        reset[9] = code;
        assertEquals("OK", json("/resetpassword", reset).getString("message"));
        // The new password signs in after the reset.
        assertNotNull(signIn("forgot01", "newpass123"));
    }

    public void testUpdateProfileAndRememberLastPage() throws Exception {
        final User user = signedInUser("profile1");
        assertEquals("Your profile has been updated.", json("/web/User_updateProfile",
                "firstName", "Ann", "lastName", "Other", "city", "Oslo").getString("message"));
        // getUser looks a user up by name and password digest, so the test digests the same
        // password that createUser stored.
        final String digest = SecurityUtil.digestPassword("secret123");
        assertEquals("Oslo", userDAO().getUser("profile1", digest).getCity());

        // The last page is recorded by work the action hands off, so the test polls with waitFor,
        // up to 100 tries 50 ms apart (about five seconds), instead of reading it at once.
        call("/web/User_callGroups");
        waitFor(() -> "Groups".equals(userDAO().getUser("profile1", digest).getLastPage()));
        call("/web/User_callEBookMaker");
        waitFor(() -> "EBookMaker".equals(userDAO().getUser("profile1", digest).getLastPage()));
        // The session still holds the same user after the profile and page updates.
        assertEquals(user.getId(), ((User) session.getAttribute("user")).getId());
    }

    public void testSearchUsers() throws Exception {
        createUser("findme01", "secret123");
        signedInUser("searcher");
        // With empty names, the exact email matches only findme01.
        JSONObject answer = json("/web/User_searchUsers", "firstName", "", "lastName", "", "email", "findme01@example.com");
        assertEquals("findme01", answer.getJSONArray("users").getJSONObject(0).getString("userName"));
        // "Fir" matches the first name "First" that createUser gives every user, so both users are
        // found.
        assertEquals(2, json("/web/User_searchUsers", "firstName", "Fir", "lastName", "", "email", "").getJSONArray("users").length());
    }

    public void testInviteMailsInviteeWhoAcceptsOrRejects() throws Exception {
        User bob = createUser("bobby001", "secret123");
        User owner = signedInUser("owner001");
        // Two groups owned by owner001 give bob two invitations, which he answers differently.
        long first = newGroup("first-group", owner).getId();
        long second = newGroup("second-group", owner).getId();
        call("/web/User_inviteUsers", "inviteeIds", String.valueOf(bob.getId()), "groupId", String.valueOf(first));
        call("/web/User_inviteUsers", "inviteeIds", String.valueOf(bob.getId()), "groupId", String.valueOf(second));
        // mailTo waits until two mails have arrived, then joins the text of those addressed to
        // bob.
        assertTrue(mailTo("bobby001@example.com", 2).contains("has just invited you to join a group"));

        signIn("bobby001", "secret123");
        org.json.JSONArray messages = json("/web/User_getInviteMessages").getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals("owner001", messages.getJSONObject(0).getJSONObject("fromUser").getString("userName"));
        long firstInvite = messages.getJSONObject(0).getLong("id");
        long secondInvite = messages.getJSONObject(1).getLong("id");
        // The first invitation is accepted and the second rejected; both answer OK.
        assertEquals("OK", json("/web/User_acceptInvite", "inviteId", String.valueOf(firstInvite)).getString("message"));
        assertEquals("OK", json("/web/User_rejectInvite", "inviteId", String.valueOf(secondInvite)).getString("message"));

        JSONObject left = json("/web/User_getInviteMessages");
        // When none are left, the answer may omit messages or give an empty array; either case
        // passes.
        assertFalse(left.has("messages") && left.getJSONArray("messages").length() > 0);
        assertEquals(1, groupDAO().getGroups(bob.getId()).size());
        // The only group left for bob is first-group, which ties the first message to the
        // invitation sent for the first group.
        assertEquals("first-group", groupDAO().getGroups(bob.getId()).get(0).getName());
    }

    /**
     * Creates a group directly through the DAO with the given owner and returns what createGroup
     * gives back; the invitations use its id.
     */
    private Group newGroup(String name, User owner) throws Exception {
        Group group = new Group();
        group.setName(name);
        group.setOwnerId(owner.getId());
        return groupDAO().createGroup(group);
    }

    /**
     * The sample action answers success with a data object whose name is alex.
     */
    public void testSampleJson() throws Exception {
        JSONObject answer = json("/User_test");
        assertTrue(answer.getBoolean("success"));
        assertEquals("alex", answer.getJSONObject("data").getString("name"));
    }

    public void testAdminSignsInCreatesUserAndResetsPassword() throws Exception {
        // A GET on /myadmin shows the admin login page, and a wrong password leaves no admin in
        // the session.
        assertTrue(callAs("GET", "/myadmin").getContentAsString().contains("admin_login"));
        assertTrue(call("/admin_login", "password", "wrong").getContentAsString().contains("Wrong password"));
        assertNull(session.getAttribute("admin"));
        model.Admin profile = new model.Admin();
        // A distinctive zip code written to the stored admin profile shows that admin_login puts
        // that profile in the session.
        profile.setZipCode("0150");
        ((dao.AdminDAO) applicationContext.getBean("adminDAO")).updateAdminProfile(profile);
        assertEquals("OK", json("/admin_login", "password", "").getString("message"));
        assertEquals("0150", ((model.Admin) session.getAttribute("admin")).getZipCode());

        // an empty storage setting gives no storage, as an invalid one does
        util.Config config = (util.Config) applicationContext.getBean("config");
        config.setDefaultStorage("");
        // The finally block puts "-1" back even if the call throws, because the config bean
        // belongs to the application context and its setting would otherwise remain for later
        // requests.
        try {
            call("/admin/User_createUserByAdmin", "userName", "created1", "email", "created1@example.com",
                    "firstName", "Cre", "lastName", "Ated", "password", "secret123", "confirmPassword", "secret123");
        } finally {
            config.setDefaultStorage("-1");
        }
        // The reset is checked through the sign-ins below: the old password no longer works and
        // the new one does.
        call("/admin/User_resetPasswordByAdmin", "userName", "created1", "password", "changed123",
                "confirmPassword", "changed123");
        // admin_logout answers OK and removes the admin from the session.
        assertEquals("OK", json("/admin/admin_logout").getString("message"));
        assertNull(session.getAttribute("admin"));
        assertNull(signIn("created1", "secret123"));
        assertNotNull(signIn("created1", "changed123"));
    }
}
