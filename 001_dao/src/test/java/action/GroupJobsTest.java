/*
 * Drives the group jobs through web, desktop-client and admin URIs, then serves group websites
 * both by path and by host name. Groups are made by create(), which calls the online create job
 * and reloads the stored group, so later assertions see what the DAO holds. Tests switch identity
 * by signing in another user, by putting an Admin in the session for admin URIs, or by replacing
 * the session to act with no one signed in. The host tests run GroupFilterDispatcher directly on
 * requests whose server name names the group.
 */
package action;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import filter.GroupFilterDispatcher;
import model.Group;
import model.User;
import util.SecurityUtil;
import util.WebUtil;

/**
 * The group jobs of GroupAction, DefaultAction and GroupFilterDispatcher.
 */
public class GroupJobsTest extends JobTestCase {

    /**
     * Answers null when the job refuses the name, so callers can assert on a refusal or use the
     * stored group.
     */
    private Group create(String name) throws Exception {
        JSONObject answer = json("/web/Group_createGroupOnline", "name", name, "description", "About " + name);
        return answer.has("group") ? groupDAO().getGroup(answer.getJSONObject("group").getLong("id")) : null;
    }

    /**
     * optString gives an empty string when the answer has no message, instead of throwing.
     */
    private String message(String uri, String... params) throws Exception {
        return json(uri, params).optString("message");
    }

    public void testCreateGroupMakesOwnerMemberWebsiteAndDatabase() throws Exception {
        User owner = signedInUser("owner001");
        final Group group = create("team-one");
        assertEquals(owner.getId(), group.getOwnerId());
        assertEquals("team-one", groupDAO().getGroups(owner.getId()).get(0).getName());
        // The website folder and the database script file are polled for rather than checked at
        // once, so they may appear after the answer.
        waitFor(() -> new File(WebUtil.getGroupWebsiteDir(group.getId())).isDirectory()
                && new File(WebUtil.getGroupDatabaseDbDir(group.getId()) + ".script").exists());
    }

    public void testGroupNameRules() throws Exception {
        signedInUser("owner001");
        // The rejected names: a reserved word (login), one with an underscore, and one of three
        // characters, below the minimum of 4.
        String invalid = "Invalid group name. A group name must contain 4 - 32 characters and consists of "
                + "letters, digits and hyphens only.";
        assertEquals(invalid, message("/web/Group_createGroupOnline", "name", "login"));
        assertEquals(invalid, message("/web/Group_createGroupOnline", "name", "Team_One"));
        assertEquals(invalid, message("/web/Group_createGroupOnline", "name", "abc"));
        assertNotNull(create("team-one"));
        // After team-one is stored, reusing its name gets its own message rather than the rules
        // message.
        assertEquals("Group name already used.", message("/web/Group_createGroupOnline", "name", "team-one"));
        // a description longer than its column: the group is not stored, and none is answered
        char[] description = new char[300];
        java.util.Arrays.fill(description, 'd');
        JSONObject answer = json("/web/Group_createGroupOnline", "name", "long-text", "description", new String(description));
        assertFalse(answer.has("group"));
        assertTrue(answer.getString("message").length() > 0);
        // Only team-one is stored; the group with the over-long description left nothing behind.
        assertEquals(1, groupDAO().getAllGroups().size());
    }

    public void testCheckNameAndListForTheDesktopClient() throws Exception {
        signedInUser("owner001");
        create("owner001-site");
        // With a fresh session, each request carries only the credentials, as a desktop-client
        // call does.
        session.invalidate();
        session = new org.springframework.mock.web.MockHttpSession(servletContext);
        String password = SecurityUtil.digestPassword("secret123");
        String[] client = {"userName", "owner001", "password", password};
        // Of the four names, only owner001-shop is available: owner001-site is taken, and
        // someone-else and register are refused too.
        assertTrue(json("/Group_checkName2", "name", "owner001-shop", client[0], client[1], client[2], client[3]).getBoolean("available"));
        assertFalse(json("/Group_checkName2", "name", "owner001-site", client[0], client[1], client[2], client[3]).getBoolean("available"));
        assertFalse(json("/Group_checkName2", "name", "someone-else", client[0], client[1], client[2], client[3]).getBoolean("available"));
        assertFalse(json("/Group_checkName2", "name", "register", client[0], client[1], client[2], client[3]).getBoolean("available"));

        assertEquals("owner001-site", json("/Group_list", client).getJSONArray("groups").getJSONObject(0).getString("name"));
        // The group list needs the digested password; a plain one answers no groups.
        assertFalse(json("/Group_list", "userName", "owner001", "password", "secret123").has("groups"));
    }

    public void testMembersAreListedOnlyToMembers() throws Exception {
        User member = createUser("member01", "secret123");
        signedInUser("owner001");
        Group group = create("team-one");
        // An Admin in the session opens the admin URIs; adding the member here gives the group two
        // members, owner included.
        session.setAttribute("admin", new model.Admin());
        call("/admin/Group_insertGroupMemberByAdmin", "groupId", String.valueOf(group.getId()), "userId",
                String.valueOf(member.getId()));
        assertEquals(2, json("/web/Group_listMembers", "groupId", String.valueOf(group.getId())).getJSONArray("members").length());

        // A user outside the group gets no member list.
        signedInUser("stranger");
        assertFalse(json("/web/Group_listMembers", "groupId", String.valueOf(group.getId())).has("members"));
        // without a signed-in user, a user id sent along does not stand for one
        session = new org.springframework.mock.web.MockHttpSession(servletContext);
        assertFalse(json("/web/Group_listMembers", "groupId", String.valueOf(group.getId()), "userId",
                String.valueOf(member.getId())).has("members"));
    }

    public void testOnlyTheOwnerDeletesAndReactivates() throws Exception {
        User member = createUser("member01", "secret123");
        signedInUser("owner001");
        Group group = create("team-one");
        String id = String.valueOf(group.getId());
        // The member is stored directly through the DAO, with the status member() sets.
        groupDAO().insertGroupMember(member(group, member));
        signIn("member01", "secret123");
        // A member's delete call leaves the group active; only the owner's call changes the
        // status.
        call("/web/Group_delete", "groupId", id);
        assertEquals(WebUtil.GROUP_STATUS_ACTIVE, groupDAO().getGroup(group.getId()).getStatus());

        signIn("owner001", "secret123");
        assertEquals("OK", message("/web/Group_delete", "groupId", id));
        assertEquals(WebUtil.GROUP_STATUS_DELETED, groupDAO().getGroup(group.getId()).getStatus());
        // Reactivating sets the status back from deleted to active.
        assertEquals("OK", message("/web/Group_reactivate", "groupId", id));
        assertEquals(WebUtil.GROUP_STATUS_ACTIVE, groupDAO().getGroup(group.getId()).getStatus());
    }

    /**
     * Builds the membership row for the DAO; status 3 is used as given.
     */
    private static model.GroupMember member(Group group, User user) {
        model.GroupMember groupMember = new model.GroupMember();
        groupMember.setGroupId(group.getId());
        groupMember.setUserId(user.getId());
        groupMember.setStatus(3);
        return groupMember;
    }

    public void testMemberLeavesButTheOwnerCannot() throws Exception {
        User member = createUser("member01", "secret123");
        User owner = signedInUser("owner001");
        Group group = create("team-one");
        groupDAO().insertGroupMember(member(group, member));
        // The owner's leave call has no effect: the owner still has one group.
        call("/web/Group_removeGroupMember", "groupId", String.valueOf(group.getId()));
        assertEquals(1, groupDAO().getGroups(owner.getId()).size());

        signIn("member01", "secret123");
        // A member who leaves is left in no group.
        assertEquals("OK", message("/web/Group_removeGroupMember", "groupId", String.valueOf(group.getId())));
        assertTrue(groupDAO().getGroups(member.getId()).isEmpty());
    }

    public void testAdminGroupJobs() throws Exception {
        User owner = createUser("owner001", "secret123");
        User member = createUser("member01", "secret123");
        session.setAttribute("admin", new model.Admin());
        // Without an ownerId, the admin create is refused.
        assertEquals("A group must have an owner.", message("/admin/Group_createGroupByAdmin", "name", "nobodys"));
        long id = json("/admin/Group_createGroupByAdmin", "ownerId", String.valueOf(owner.getId()), "name", "admin-made")
                .getJSONObject("group").getLong("id");
        String groupId = String.valueOf(id);
        call("/admin/Group_insertGroupMemberByAdmin", "groupId", groupId, "userId", String.valueOf(member.getId()));
        assertEquals(2, json("/admin/Group_listMembersByAdmin", "groupId", groupId).getJSONArray("members").length());
        // After removing the member and then the owner, one member is still listed, so the owner's
        // removal is not carried out.
        call("/admin/Group_removeGroupMemberByAdmin", "groupId", groupId, "userId", String.valueOf(member.getId()));
        call("/admin/Group_removeGroupMemberByAdmin", "groupId", groupId, "userId", String.valueOf(owner.getId()));
        assertEquals(1, json("/admin/Group_listMembersByAdmin", "groupId", groupId).getJSONArray("members").length());
        // Admin delete and reactivate switch the stored status as the owner's calls do.
        assertEquals("OK", message("/admin/Group_deleteGroupByAdmin", "groupId", groupId));
        assertEquals(WebUtil.GROUP_STATUS_DELETED, groupDAO().getGroup(id).getStatus());
        assertEquals("OK", message("/admin/Group_reactivateGroupByAdmin", "groupId", groupId));
        assertEquals(WebUtil.GROUP_STATUS_ACTIVE, groupDAO().getGroup(id).getStatus());
    }

    /**
     * Writes an index page, a page without an extension and a page with an unfilled ${group.name}
     * placeholder into the group's website folder.
     */
    private File website(Group group) throws Exception {
        File dir = new File(WebUtil.getGroupWebsiteDir(group.getId()));
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), "<h1>Home</h1>".getBytes("UTF-8"));
        Files.write(new File(dir, "about").toPath(), "About us".getBytes("UTF-8"));
        Files.write(new File(dir, "page.html").toPath(), "Hello from ${group.name}".getBytes("UTF-8"));
        return dir;
    }

    public void testWebsiteByPath() throws Exception {
        signedInUser("owner001");
        website(create("team-one"));
        // By path, the group name is the first segment and an empty rest serves index.html. Pages
        // come back as stored, so the placeholder stays literal. A missing page or an unknown
        // group answers a JSON message, and the root answers the login form.
        assertEquals("<h1>Home</h1>", callAs("GET", "/team-one").getContentAsString());
        assertEquals("About us", callAs("GET", "/team-one/about").getContentAsString());
        assertEquals("Resource not found", json("/team-one/nothing").getString("message"));
        assertEquals("Hello from ${group.name}", callAs("GET", "/team-one/page.html").getContentAsString());
        assertEquals("Resource not found", json("/team-one/gone.html").getString("message"));
        assertEquals("Resource not found", json("/no-such-group").getString("message"));
        assertTrue(callAs("GET", "/").getContentAsString().contains("<form action=\"login\""));
    }

    public void testWebsiteByHost() throws Exception {
        signedInUser("owner001");
        Group group = create("team-one");
        website(group);
        File files = new File(WebUtil.getGroupFullBaseDir(group.getId()));
        // Version 2 of report.txt in the versioned naming of group files.
        Files.write(new File(files, "a^owner001^2^report.txt").toPath(), "report v2".getBytes("UTF-8"));

        // The filter is initialised with its own context, which carries the test's application
        // context under the attribute spring.
        MockServletContext context = new MockServletContext("web", new FileSystemResourceLoader());
        context.setAttribute("spring", applicationContext);
        GroupFilterDispatcher filter = new GroupFilterDispatcher();
        filter.init(new MockFilterConfig(context));

        // By host, the group comes from the first label of the server name, and page.html has its
        // placeholder filled with the group name, unlike by path.
        assertEquals("<h1>Home</h1>", byHost(filter, context, "team-one.groups.test", "/", null));
        assertEquals("Hello from team-one", byHost(filter, context, "team-one.groups.test", "/page.html", null));
        assertTrue(byHost(filter, context, "team-one.groups.test", "/missing.html", null).contains("not found"));
        // Both /open and /download with a path parameter serve report.txt from its stored
        // versioned file.
        assertEquals("report v2", byHost(filter, context, "team-one.groups.test", "/open", "/report.txt"));
        assertEquals("report v2", byHost(filter, context, "team-one.groups.test", "/download", "/report.txt"));
        assertTrue(byHost(filter, context, "team-one.groups.test", "/common", "/off.html").contains("off"));
        // These three requests are passed on down the chain: a host with no group label, an action
        // URI on a group host, and a host naming no stored group.
        for (String[] passing : new String[][] {{"localhost", "/team-one"}, {"team-one.groups.test", "/Database_submitForm.action"},
            {"nogroup.groups.test", "/"}}) {
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(hostRequest(context, passing[0], passing[1], null), new MockHttpServletResponse(), chain);
            assertNotNull(passing[0] + passing[1], chain.getRequest());
        }
    }

    /**
     * A GET request for the given host and URI; the path parameter is added only when one is
     * given.
     */
    private static MockHttpServletRequest hostRequest(MockServletContext context, String host, String uri, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", uri);
        request.setServerName(host);
        if (path != null) {
            request.addParameter("path", path);
        }
        return request;
    }

    /**
     * Runs the filter with a fresh chain and answers the trimmed body of what it wrote itself.
     */
    private static String byHost(GroupFilterDispatcher filter, MockServletContext context, String host, String uri,
            String path) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(hostRequest(context, host, uri, path), response, new MockFilterChain());
        return response.getContentAsString().trim();
    }
}
