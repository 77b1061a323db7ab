/*
 * Exercises the file jobs in two ways: desktop-client calls that carry a user name and a digested
 * password in their parameters, and web calls that rely on the signed-in session. Before each
 * test, setUp signs in filer001 and writes one current file, docs/notes.txt, plus one history
 * version of it. Assertions about listing, search, history and streaming all refer back to that
 * fixture. Group cases first store a group with group() and then write into its folder. Several
 * tests switch to a second signed-in user to check that someone outside the personal folder or the
 * group is refused.
 */
package action;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletResponse;

import model.Group;
import model.User;
import util.LuceneUtil;
import util.SecurityUtil;
import util.WebUtil;

/**
 * The file jobs of FileAction, WebAction and EBookAction.
 */
public class FileJobsTest extends JobTestCase {

    /**
     * The user signed in by setUp; its id picks the personal, history and metadata folders used
     * below.
     */
    private User user;
    /**
     * The personal base folder of that user; tests write fixtures here and check renames and
     * deletions on disk.
     */
    private File files;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        user = signedInUser("filer001");
        files = new File(WebUtil.getPersonalFullBaseDir(user.getId()));
        // Three uncommon words, so a keyword search for any of them matches only this file and its
        // indexed copies.
        write(files, "docs/notes.txt", "zebra quantum marmalade");
        // The history name joins fields with ^. As the group listing test shows for plan.txt, the
        // third field is the version and the last is the real name, so this is version 1 of
        // docs/notes.txt. File_stream with history, File_downloadHistory and File_viewHistory all
        // serve it for version 1.
        write(new File(WebUtil.getPersonalFullHBaseDir(user.getId())), "docs/a^filer001^1^notes.txt", "old version");
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
     * file; returns the file so callers can read it or check its folder later.
     */
    private static File write(File base, String path, String text) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Builds the parameters of a desktop-client call: the credentials come first, then the extra
     * name/value pairs. For example, client("path", "/docs") gives six entries: userName,
     * filer001, password, the digest, path and /docs.
     */
    private String[] client(String... more) {
        String[] params = new String[4 + more.length];
        params[0] = "userName";
        params[1] = "filer001";
        params[2] = "password";
        // The client sends the digest, not the plain password; calls that pass plain secret123 are
        // expected to be refused.
        params[3] = SecurityUtil.digestPassword("secret123");
        System.arraycopy(more, 0, params, 4, more.length);
        return params;
    }

    /**
     * Stores a group owned by the signed-in user directly through the DAO, without going through a
     * web job. It also creates the group's file folder, because callers write into it straight
     * away.
     */
    private Group group(String name) throws Exception {
        Group group = new Group();
        group.setName(name);
        group.setOwnerId(user.getId());
        group = groupDAO().createGroup(group);
        new File(WebUtil.getGroupFullBaseDir(group.getId())).mkdirs();
        return group;
    }

    public void testClientListsFilesAndWrongPasswordIsRefused() throws Exception {
        // The client listing names the entries of /docs; the fixture gives notes.txt first.
        JSONArray children = json("/File_list", client("path", "/docs")).getJSONArray("children");
        assertEquals("notes.txt", children.getJSONObject(0).getString("name"));
        // Both a plain-text password and a path climbing above the personal folder get an answer
        // with no children.
        assertFalse(json("/File_list", "userName", "filer001", "password", "secret123", "path", "/docs").has("children"));
        assertFalse(json("/File_list", client("path", "/../../")).has("children"));
    }

    public void testClientSynchronizesIndexedFiles() throws Exception {
        // The web copy indexes the new file, while notes.txt was only written to disk, so the
        // client's list of indexed files starts with the copy.
        call("/web/File_copyFile", "parentDir", "/docs", "fileName", "notes.txt", "newName", "copy.txt");
        assertEquals("docs/copy.txt", json("/File_listAllPersonalFiles", client()).getJSONArray("fileVersions").getString(0));
        // Records a file access, so synchronize reports a server time above the client's
        // remoteLastFileAccess of 0 and answers the indexed versions.
        userDAO().updateLastFileAccess(user.getId());
        MockHttpServletResponse response = call("/File_synchronize", client("remoteLastFileAccess", "0"));
        assertTrue(Long.parseLong(response.getHeader("serverLastFileAccess")) > 0);
        assertEquals("docs/copy.txt", new JSONObject(response.getContentAsString()).getJSONArray("fileVersions").getString(0));
    }

    public void testClientStreamsFileAndVersion() throws Exception {
        MockHttpServletResponse response = call("/File_stream", client("path", "/docs/notes.txt"));
        assertEquals("zebra quantum marmalade", response.getContentAsString());
        assertEquals("notes.txt", response.getHeader("fileName"));
        // With history=true and version=1, the stream reads the history file written in setUp
        // instead of the current file.
        response = call("/File_stream", client("path", "/docs/notes.txt", "history", "true", "version", "1"));
        assertEquals("old version", response.getContentAsString());
        // A file in another user's folder (id 99) is not served through a relative path; the body
        // is empty, as it is for a call with a plain password.
        write(new File(WebUtil.getPersonalFullBaseDir(99)), "secret.txt", "not yours");
        assertEquals("", call("/File_stream", client("path", "/../99/file/secret.txt")).getContentAsString());
        assertEquals("", call("/File_stream", "userName", "filer001", "password", "secret123", "path", "/docs/notes.txt")
                .getContentAsString());
    }

    public void testClientDownloadsMappingsAndLatestClient() throws Exception {
        // The mappings file sits next to the settings file and the client jar in the base folder;
        // each is streamed back unchanged.
        write(WebUtil.getSettingsFile(user.getId()).getParentFile(), "personal.cs", "mapping=1");
        write(new File(WebUtil.BASE_DIR), "collatooclient-1.0.1.jar", "client jar");
        assertEquals("mapping=1", call("/File_downloadPersonalMappings", client()).getContentAsString());
        assertEquals("client jar", call("/File_downloadLatestClient", client()).getContentAsString());
    }

    public void testClientMailsFile() throws Exception {
        call("/File_email", client("path", "/docs/notes.txt"));
        // The mail captured for the user's address must contain the file's text, so the file is
        // sent as content, not only as a name.
        assertTrue(mailTo("files@mail.example", 1).contains("zebra quantum marmalade"));
    }

    public void testBrowsePersonalAndGroupFolders() throws Exception {
        // The web listing gives paths relative to the personal folder without a leading slash. A
        // path above the folder answers an empty children array rather than none.
        JSONArray children = json("/web/Web_listChildren", "path", "/docs").getJSONArray("children");
        assertEquals("docs/notes.txt", children.getJSONObject(0).getString("path"));
        assertEquals(0, json("/web/Web_listChildren", "path", "/../..").getJSONArray("children").length());

        Group group = group("team-one");
        // The group file uses the versioned name: Web_listChildren shows it raw, while
        // Web_listSiteChildren splits out plan.txt and version 3.
        write(new File(WebUtil.getGroupFullBaseDir(group.getId())), "a^filer001^3^plan.txt", "plan");
        String id = String.valueOf(group.getId());
        assertEquals("a^filer001^3^plan.txt", json("/web/Web_listChildren", "groupId", id).getJSONArray("children")
                .getJSONObject(0).getString("name"));
        JSONObject site = json("/web/Web_listSiteChildren", "groupId", id).getJSONArray("children").getJSONObject(0);
        assertEquals("plan.txt", site.getString("name"));
        assertEquals(3, site.getInt("version"));

        // A user outside the group gets no children from either listing.
        signedInUser("stranger");
        assertFalse(json("/web/Web_listChildren", "groupId", id).has("children"));
        assertFalse(json("/web/Web_listSiteChildren", "groupId", id).has("children"));
    }

    public void testCopyAndRenameAreFoundBySearch() throws Exception {
        // The new name's characters are checked first, and the answer lists the forbidden
        // characters.
        assertEquals("File name must not contain the following characters: &%*:\\/<>|\"?",
                json("/web/File_copyFile", "parentDir", "/docs", "fileName", "notes.txt", "newName", "a*b").getString("message"));
        assertEquals("OK", json("/web/File_copyFile", "parentDir", "/docs", "fileName", "notes.txt", "newName", "copy.txt")
                .getString("message"));
        // A second copy to the same name is refused as already used.
        assertEquals("Error! File name has been used", json("/web/File_copyFile", "parentDir", "/docs", "fileName",
                "notes.txt", "newName", "copy.txt").getString("message"));
        // Search finds the copy by one of its words; search paths start with a slash, unlike the
        // web listing.
        assertEquals("/docs/copy.txt", json("/web/File_search", "keyword", "quantum").getJSONArray("children")
                .getJSONObject(0).getString("path"));
        // Copying or renaming a missing file answers an error instead of creating anything.
        assertEquals("Error! File could not be copied", json("/web/File_copyFile", "parentDir", "/docs", "fileName",
                "gone.txt", "newName", "copy2.txt").getString("message"));
        assertEquals("Error! File could not be renamed", json("/web/File_renameFile", "parentDir", "/docs", "fileName",
                "gone.txt", "newName", "other.txt").getString("message"));

        // Renaming moves both the file and its index entry: the later search finds exactly one
        // hit, under the new name.
        assertEquals("OK", json("/web/File_renameFile", "parentDir", "/docs", "fileName", "copy.txt", "newName", "moved.txt")
                .getString("message"));
        assertTrue(new File(files, "docs/moved.txt").exists());
        JSONArray found = json("/web/File_search", "keyword", "quantum").getJSONArray("children");
        assertEquals(1, found.length());
        assertEquals("/docs/moved.txt", found.getJSONObject(0).getString("path"));
    }

    public void testCopyIntoAnotherGroupOnlyForMembers() throws Exception {
        Group group = group("team-one");
        String id = String.valueOf(group.getId());
        // a copy within the group is indexed and described in the group
        write(new File(WebUtil.getGroupFullBaseDir(group.getId())), "inside.txt", "walrus words");
        // With a groupId and parentDir "/", the copy stays inside the group folder and gets a
        // search entry and a metadata file there.
        assertEquals("OK", json("/web/File_copyFile", "groupId", id, "parentDir", "/", "fileName", "inside.txt",
                "newName", "inside2.txt").getString("message"));
        assertEquals(1, json("/web/File_search", "keyword", "walrus", "groupId", id).getJSONArray("children").length());
        assertTrue(new File(WebUtil.getGroupMetadataDir(group.getId()), "inside2.txt").exists());
        // Two personal files: top.txt is copied into the group, then other.txt tries to take the
        // same name there.
        write(files, "top.txt", "penguin words");
        write(files, "other.txt", "other words");
        // the new name is checked in the group the copy goes to, not in the personal folder
        assertEquals("OK", json("/web/File_copyFile", "parentDir", "/", "fileName", "top.txt", "newName", "top.txt",
                "newGroupName", "team-one").getString("message"));
        // Where the group copy lands; its content is read after the refused second copy to show
        // that copy did not overwrite it.
        File copy = new File(WebUtil.getGroupFullBaseDir(group.getId()), "top.txt");
        assertEquals(1, json("/web/File_search", "keyword", "penguin", "groupId", id).getJSONArray("children").length());
        assertEquals("Error! File name has been used", json("/web/File_copyFile", "parentDir", "/", "fileName", "other.txt",
                "newName", "top.txt", "newGroupName", "team-one").getString("message"));
        assertEquals("penguin words", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // A user outside team-one may copy from their own folder but not into that group, and the
        // permission message says so.
        signedInUser("stranger");
        write(new File(WebUtil.getPersonalFullBaseDir(2)), "mine.txt", "mine");
        assertEquals("You don't have permission to copy files to the target group", json("/web/File_copyFile",
                "parentDir", "/", "fileName", "mine.txt", "newName", "x.txt", "newGroupName", "team-one").getString("message"));
    }

    public void testGroupFilesAreRenamedCopiedAndDeletedByMembersOnly() throws Exception {
        Group group = group("team-one");
        File plan = write(new File(WebUtil.getGroupFullBaseDir(group.getId())), "docs/plan.txt", "plan");
        signedInUser("stranger");
        // Naming a group the user does not belong to answers "Invalid group" for rename, copy and
        // delete alike.
        assertEquals("Invalid group", json("/web/File_renameFile", "groupName", "team-one", "parentDir", "/docs",
                "fileName", "plan.txt", "newName", "mine.txt").getString("message"));
        assertEquals("Invalid group", json("/web/File_copyFile", "groupName", "team-one", "parentDir", "/docs",
                "fileName", "plan.txt", "newName", "mine.txt").getString("message"));
        assertEquals("Invalid group", json("/web/Web_deleteFile", "groupName", "team-one", "path", "/docs/plan.txt")
                .getString("message"));
        // The group folder still holds only plan.txt, so none of the three refused jobs touched
        // it.
        assertEquals("[plan.txt]", java.util.Arrays.toString(plan.getParentFile().list()));
    }

    public void testDownloadAndViewCurrentAndHistoryVersions() throws Exception {
        // Download sends the file as an attachment named after the file.
        MockHttpServletResponse response = call("/web/File_download", "path", "/docs/notes.txt");
        assertEquals("attachment; filename=notes.txt", response.getHeader("Content-Disposition"));
        assertEquals("zebra quantum marmalade", response.getContentAsString());
        assertEquals("old version", call("/web/File_downloadHistory", "path", "/docs/notes.txt", "version", "1").getContentAsString());

        // File_view serves an HTML file inline with a text/html type; File_viewHistory serves
        // version 1 as File_downloadHistory does.
        write(files, "page.html", "<p>hi</p>");
        response = call("/web/File_view", "path", "/page.html");
        assertEquals("text/html", response.getContentType());
        assertEquals("<p>hi</p>", response.getContentAsString());
        assertEquals("old version", call("/web/File_viewHistory", "path", "/docs/notes.txt", "version", "1").getContentAsString());

        // A path above the personal folder must not return the fixture's text.
        assertFalse(call("/web/File_download", "path", "/../../x").getContentAsString().contains("zebra"));
        Group group = group("other-group");
        signedInUser("stranger");
        // The group belongs to filer001, so the stranger is refused by permission even for a file
        // that does not exist.
        assertEquals("You don't have permission to view/download this file",
                json("/web/File_download", "groupName", group.getName(), "path", "/x.txt").getString("message"));
    }

    public void testFoldersCreateRenameAndDelete() throws Exception {
        // The folder jobs answer the new path on success and a message starting with ERROR
        // otherwise: a name already used, a forbidden character, or a path above the root.
        assertEquals("/work", json("/web/File_createFolder", "path", "/", "folderName", "work").getString("message"));
        assertEquals("ERRORFolder already exists", json("/web/File_createFolder", "path", "/", "folderName", "work").getString("message"));
        assertTrue(json("/web/File_createFolder", "path", "/", "folderName", "a|b").getString("message").startsWith("ERRORFolder name"));
        assertEquals("ERRORInvalid path", json("/web/File_createFolder", "path", "/../..", "folderName", "evil").getString("message"));

        // Indexing a copy first lets the folder rename be checked against search and metadata, not
        // only on disk.
        call("/web/File_copyFile", "parentDir", "/docs", "fileName", "notes.txt", "newName", "indexed.txt");
        // Renaming a folder moves the current files, their history versions and their metadata
        // together, and search then answers the new path.
        assertEquals("/papers", json("/web/File_renameFolder", "path", "/docs", "newName", "papers").getString("message"));
        assertTrue(new File(files, "papers/notes.txt").exists());
        assertTrue(new File(WebUtil.getPersonalFullHBaseDir(user.getId()), "papers/a^filer001^1^notes.txt").exists());
        assertTrue(new File(WebUtil.getPersonalMetadataDir(user.getId()), "papers/indexed.txt").exists());
        assertEquals("/papers/indexed.txt", json("/web/File_search", "keyword", "marmalade").getJSONArray("children")
                .getJSONObject(0).getString("path"));
        assertEquals("ERRORFolder already exists", json("/web/File_renameFolder", "path", "/work", "newName", "papers").getString("message"));
        assertTrue(json("/web/File_renameFolder", "path", "/work", "newName", "x:y").getString("message").startsWith("ERRORFolder name"));
        assertEquals("ERRORInvalid path", json("/web/File_renameFolder", "path", "/../../x", "newName", "y").getString("message"));

        // A folder holding files is refused, an empty one is removed, and the root is never
        // deleted.
        assertEquals("Folder not empty", json("/web/File_deleteFolder", "path", "/papers").getString("message"));
        assertEquals("OK", json("/web/File_deleteFolder", "path", "/work").getString("message"));
        assertFalse(new File(files, "work").exists());
        assertEquals("Cannot delete a root", json("/web/File_deleteFolder", "path", "/").getString("message"));
    }

    public void testDeleteFileAndHistoryVersion() throws Exception {
        // The single history version comes from setUp; a missing folder answers an empty list, not
        // an error.
        assertEquals(1, json("/web/Web_getHistory", "path", "/docs", "fileName", "notes.txt").getJSONArray("children").length());
        assertEquals(0, json("/web/Web_getHistory", "path", "/none", "fileName", "x.txt").getJSONArray("children").length());
        // Deleting version 1 leaves the file with no history at all.
        assertEquals("OK", json("/web/Web_deleteHistory", "path", "/docs/notes.txt", "version", "1").getString("message"));
        assertEquals(0, json("/web/Web_getHistory", "path", "/docs", "fileName", "notes.txt").getJSONArray("children").length());
        // A path above the folder is refused before anything is deleted; then the real file is
        // removed from disk.
        assertEquals("Invalid path", json("/web/Web_deleteFile", "path", "/../../x").getString("message"));
        assertEquals("OK", json("/web/Web_deleteFile", "path", "/docs/notes.txt").getString("message"));
        assertFalse(new File(files, "docs/notes.txt").exists());
    }

    public void testProfileCountsIndexedDocuments() throws Exception {
        // Three indexed copies, of which the first two are deleted below.
        for (String name : new String[] {"copy.txt", "copy2.txt", "copy3.txt"}) {
            call("/web/File_copyFile", "parentDir", "/docs", "fileName", "notes.txt", "newName", name);
        }
        // the first deletion leaves a deleted slot in the index, which the second passes over
        call("/web/Web_deleteFile", "path", "/docs/copy.txt");
        call("/web/Web_deleteFile", "path", "/docs/copy2.txt");
        // Only copy3.txt remains listed after the deletions.
        JSONArray listed = json("/File_listAllPersonalFiles", client()).getJSONArray("fileVersions");
        assertEquals("[\"docs/copy3.txt\"]", listed.toString());
        JSONObject profile = json("/web/Web_getProfile").getJSONObject("profile");
        // Documents indexed counts the one remaining copy; the history figure is checked against
        // LuceneUtil's own count of the history index rather than a fixed number.
        assertEquals("1", profile.getString("Documents indexed"));
        assertEquals(LuceneUtil.getDocumentCount(WebUtil.getPersonalHIndexDir(user.getId())),
                profile.getLong("History documents indexed"));
    }

    public void testUpdatePassword() throws Exception {
        // A wrong current password is refused first, then a mismatched confirmation; only a
        // matching pair changes it, and signing in with the new password then works.
        assertEquals("Incorrect current password.", json("/web/Web_updatePassword", "oldPassword", "wrong",
                "password", "newpass123", "confirmPassword", "newpass123").getString("message"));
        assertEquals("Please confirm the new password.", json("/web/Web_updatePassword", "oldPassword", "secret123",
                "password", "newpass123", "confirmPassword", "other123").getString("message"));
        assertEquals("Your password has been changed.", json("/web/Web_updatePassword", "oldPassword", "secret123",
                "password", "newpass123", "confirmPassword", "newpass123").getString("message"));
        assertNotNull(signIn("filer001", "newpass123"));
    }

    public void testOpenEBookAnswersItsChapters() throws Exception {
        // The navigation file uses the versioned name of bookNav.html beside the book, and its
        // chapter JSON sits between the two indicator lines; opening /books/book.html answers that
        // JSON text.
        write(files, "books/a^filer001^1^bookNav.html", "text\n" + WebUtil.EBOOK_CHAPTERS_START_INDICATOR
                + "\nvar c = {\"chapters\":[\"One\",\"Two\"]};\n" + WebUtil.EBOOK_CHAPTERS_END_INDICATOR + "\n");
        String chapters = json("/web/EBook_openEBook", "path", "/books/book.html").getString("message");
        assertEquals("Two", new JSONObject(chapters).getJSONArray("chapters").getString(1));
        // A book with no navigation file, a path without .html and a path above the folder all
        // answer the same error.
        assertEquals("Error. Invalid file.", json("/web/EBook_openEBook", "path", "/books/other.html").getString("message"));
        assertEquals("Error. Invalid file.", json("/web/EBook_openEBook", "path", "/books/book").getString("message"));
        assertEquals("Error. Invalid file.", json("/web/EBook_openEBook", "path", "/../x/book.html").getString("message"));
    }
}
