/*
 * Drives DatabaseAction through the Struts dispatcher as signed-in users and checks its JSON
 * answers: tables, rows and cells in a personal database, the refusal of bad names, the life of a
 * form, who may read and delete in a group database, and a form posted from the group's host name.
 * Most tests call init and then wait for the database files before their next request.
 */
package action;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import model.Group;
import model.User;
import util.WebUtil;

/**
 * The database jobs of DatabaseAction, in a personal and a group database.
 */
public class DatabaseJobsTest extends JobTestCase {

    /**
     * Three tab-separated lines of name, type and description; the first two carry types 2 and 1,
     * the third a type that is not a number, so the action keeps two fields, as the first test
     * asserts.
     */
    private static final String FIELDS = "name\t2\tthe name\nage\t1\tyears\nbad\t9x\tskipped";

    /** Waits until the database that init set up in the background is closed again. */
    private static void ready(String dbPath) throws Exception {
        // Both files must be checked: .script shows HSQLDB has written the database, and a missing
        // .lck shows its lock is released, so the next request does not race init.
        waitFor(() -> new File(dbPath + ".script").exists() && !new File(dbPath + ".lck").exists());
    }

    /**
     * Params alternate names and values, as the calls below use them, and each call answers the
     * action's JSON.
     */
    private JSONObject db(String method, String... params) throws Exception {
        return json("/web/Database_" + method, params);
    }

    private Group groupWithDatabase(User owner) throws Exception {
        Group group = new Group();
        // This name matters: the submit test posts from host team-one.groups.test.
        group.setName("team-one");
        group.setOwnerId(owner.getId());
        // The created group's id, as text, is the siteId that picks the group database in every
        // later call.
        return groupDAO().createGroup(group);
    }

    public void testPersonalTablesRowsAndCells() throws Exception {
        final User user = signedInUser("dbuser01");
        db("init");
        ready(WebUtil.getPersonalDatabaseDbDir(user.getId()));
        assertEquals("OK", db("createTable", "tableName", "people", "value", FIELDS).getString("message"));
        assertEquals("people", db("retrieveTables").getJSONArray("tables").getJSONObject(0).getString("name"));
        JSONArray fields = db("retrieveTableFields", "tableName", "people").getJSONArray("tableFields");
        assertEquals(2, fields.length());
        // Index 1 is the age line of FIELDS, type 1; the bad third line is gone.
        assertEquals(1, fields.getJSONObject(1).getInt("type"));

        // addRow answers 2, so createTable already left a row with id 1; after deleting it only
        // row 2, renamed Zoe, remains.
        assertEquals(2, db("addRow", "tableName", "people").getInt("message"));
        db("updateCell", "tableName", "people", "rowId", "2", "fieldName", "name", "value", "Zoe");
        assertEquals("OK", db("deleteRow", "tableName", "people", "rowId", "1").getString("message"));
        JSONArray rows = db("retrieveRows", "tableName", "people").getJSONArray("rows");
        assertEquals(1, rows.length());
        // The name field sits at index 1 of each row array.
        assertEquals("Zoe", rows.getJSONArray(0).getString(1));
    }

    public void testNamesOtherThanLettersAndDigitsAreRefused() throws Exception {
        signedInUser("dbuser01");
        db("init");
        assertEquals("Table name may only contain letters and numbers.",
                db("createTable", "tableName", "bad-name", "value", FIELDS).getString("message"));
        assertEquals("Form name may only contain letters and numbers.",
                db("createForm", "formName", "bad form", "tableId", "1", "properties", "p").getString("message"));
        assertEquals("Invalid form name.", db("updateForm", "formName", "x;y", "properties", "p").getString("message"));
    }

    public void testFormsCreateUpdateListReadAndDelete() throws Exception {
        final User user = signedInUser("dbuser01");
        db("init");
        ready(WebUtil.getPersonalDatabaseDbDir(user.getId()));
        db("createTable", "tableName", "people", "value", FIELDS);
        assertEquals("OK", db("createForm", "formName", "signup", "tableId", "1", "properties", "first").getString("message"));
        // A second form with the same name is refused instead of replacing the first.
        assertEquals("Form name has been used. Please select a different name",
                db("createForm", "formName", "signup", "tableId", "1", "properties", "again").getString("message"));
        assertEquals("OK", db("updateForm", "formName", "signup", "properties", "second").getString("message"));
        assertEquals("signup", db("retrieveForms").getJSONArray("forms").getJSONObject(0).getString("name"));
        // The properties text read back is the one updateForm stored last.
        assertEquals("second", db("retrieveFormProperties", "formName", "signup").getString("message"));
        assertEquals("OK", db("deleteForm", "formName", "signup").getString("message"));
        assertEquals(0, db("retrieveForms").getJSONArray("forms").length());
        assertEquals("Form does not exist. It may have been deleted.",
                db("updateForm", "formName", "signup", "properties", "third").getString("message"));
    }

    public void testGroupDatabaseIsForMembersAndTablesForTheirOwners() throws Exception {
        // Accounts take the password secret123, as the signIn calls below show.
        User member = createUser("member01", "secret123");
        User owner = signedInUser("owner001");
        Group group = groupWithDatabase(owner);
        String siteId = String.valueOf(group.getId());
        db("init", "siteId", siteId);
        ready(WebUtil.getGroupDatabaseDbDir(group.getId()));
        assertEquals("OK", db("createTable", "siteId", siteId, "tableName", "guests", "value", FIELDS).getString("message"));
        assertEquals("OK", db("createForm", "siteId", siteId, "formName", "guestform", "tableId", "1", "properties", "p")
                .getString("message"));

        signedInUser("stranger");
        // A user outside the group gets answers with neither tables nor message, so nothing is
        // listed or created.
        assertFalse(db("retrieveTables", "siteId", siteId).has("tables"));
        assertFalse(db("createTable", "siteId", siteId, "tableName", "mine", "value", FIELDS).has("message"));

        model.GroupMember groupMember = new model.GroupMember();
        groupMember.setGroupId(group.getId());
        groupMember.setUserId(member.getId());
        groupMember.setStatus(3);
        groupDAO().insertGroupMember(groupMember);
        signIn("member01", "secret123");
        assertEquals(1, db("retrieveTables", "siteId", siteId).getJSONArray("tables").length());
        // A member may read but not delete a table or form the owner made.
        assertEquals("You are not allowed to delete this table.",
                db("deleteTable", "siteId", siteId, "tableId", "1", "tableName", "guests").getString("message"));
        assertEquals("You don't have permission to delete this form.",
                db("deleteForm", "siteId", siteId, "formName", "guestform").getString("message"));

        signIn("owner001", "secret123");
        assertEquals("OK", db("deleteTable", "siteId", siteId, "tableId", "1", "tableName", "guests").getString("message"));
        assertEquals(0, db("retrieveTables", "siteId", siteId).getJSONArray("tables").length());
    }

    public void testFormSubmittedFromTheGroupHostAddsARow() throws Exception {
        User owner = signedInUser("owner001");
        Group group = groupWithDatabase(owner);
        String siteId = String.valueOf(group.getId());
        db("init", "siteId", siteId);
        ready(WebUtil.getGroupDatabaseDbDir(group.getId()));
        db("createTable", "siteId", siteId, "tableName", "guests", "value", "name\t2\tname\nemail\t2\tmail");

        // A fresh session drops the owner's sign-in, so both posts come in anonymous.
        session = new org.springframework.mock.web.MockHttpSession(servletContext);
        org.springframework.mock.web.MockHttpServletResponse response = submit("team-one.groups.test");
        assertEquals("submit form", new JSONObject(response.getContentAsString()).getString("message"));
        // Same post as above with only the host changed.
        submit("localhost");

        signIn("owner001", "secret123");
        JSONArray rows = db("retrieveRows", "siteId", siteId, "tableName", "guests").getJSONArray("rows");
        // Two rows: the one createTable leaves, as in the personal test, plus one posted row, so
        // only one of the two posts was stored.
        assertEquals(2, rows.length());
        assertEquals("Guest", rows.getJSONArray(1).getString(1));
        assertEquals("g@example.com", rows.getJSONArray(1).getString(2));
    }

    private org.springframework.mock.web.MockHttpServletResponse submit(String host) throws Exception {
        org.springframework.mock.web.MockHttpServletRequest submit =
                new org.springframework.mock.web.MockHttpServletRequest(servletContext, "POST", "/Database_submitForm.action");
        // Only the host differs between the two posts, so it alone decides whether a row is added.
        submit.setServerName(host);
        submit.setQueryString("1");
        submit.addParameter("1", "");
        submit.addParameter("name", "Guest");
        submit.addParameter("email", "g@example.com");
        org.springframework.mock.web.MockHttpServletResponse response = new org.springframework.mock.web.MockHttpServletResponse();
        // Clears the ActionContext the thread may still hold from an earlier request, so this
        // dispatch starts from a fresh one.
        com.opensymphony.xwork2.ActionContext.setContext(null);
        org.apache.struts2.dispatcher.Dispatcher.getInstance().serviceAction(submit, response, servletContext,
                getActionMapping(submit));
        return response;
    }
}
