/*
 * Static helpers for a per-user and per-group file store served over the web: they build directory
 * paths under the shared static BASE_DIR, find versioned files on disk, validate user input,
 * convert storage labels and file sizes, roll billing dates forward and produce SHA-1 digests from
 * a registration message. Stored files carry names of the form status^user^version^name, which
 * getVersionFile builds and which getLastVersion, getPathWithVersion, fileExists and the
 * getCurrent*File methods parse. Lookups that take a caller-supplied relative path first check
 * with isWithinDir that the joined path stays under the owner's base directory. BASE_DIR must be
 * assigned before any path method runs.
 */
package util;

import dao.DAOException;
import dao.GroupDAO;
import dao.UserDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import model.DiskObject;
import model.Group;
import model.User;

import org.apache.commons.codec.binary.Base64;
import org.jasypt.util.digest.Digester;

public class WebUtil {
    public static final String DRIVER_CLASS_NAME = "org.hsqldb.jdbcDriver";

    public static String DOMAIN;

    /**
     * User status codes run from 1 to 4, group codes reuse 2 for active and 4 for deleted, and
     * invite codes run from 1 to 3, so a bare number only has meaning together with the kind of
     * record it belongs to.
     */
    public static final int USER_STATUS_PENDING = 1;

    public static final int USER_STATUS_ACTIVE = 2;

    public static final int USER_STATUS_DISABLED = 3;

    public static final int USER_STATUS_DELETED = 4;

    public static final int GROUP_STATUS_ACTIVE = 2;

    public static final int GROUP_STATUS_DELETED = 4;

    public static final int INVITE_STATUS_PENDING = 1;

    public static final int INVITE_STATUS_ACCEPTED = 2;

    public static final int INVITE_STATUS_REJECTED = 3;

    public static final String SERVLET_CONTEXT_KEY_CONFIG = "config";

    public static final String KEY_FILE = "key";

    public static boolean REGISTERED = false;

    /**
     * Root of all on-disk storage, and every path builder below concatenates onto it; while it is
     * unassigned they return paths that start with the text "null".
     */
    public static String BASE_DIR;

    public static String EBOOK_CHAPTERS_START_INDICATOR = "//// START CHAPTERS--do not remove ////";

    public static String EBOOK_CHAPTERS_END_INDICATOR = "//// END CHAPTERS--do not remove ////";

    public static String APP_PATH;

    //slug can only consist of numbers 0-9, lowercase letters a-z and hyphens (no uppercase, no other special characters)
    public static String ACCEPTABLE_CHARACTERS_FOR_GROUP_NAME = "01223456789abcdefghijklmnopqrstuvwxyz-";

    //prefix of the message created from the registered email
    public static final String SALT = "20080108";

    /**
     * Characters that make containsForbiddenCharacters report true: ampersand, percent, asterisk,
     * colon, backslash, slash, angle brackets, pipe, double quote and question mark.
     */
    public static final String FORBIDDEN_CHARACTERS = "&%*:\\/<>|\"?";

    /**
     * Returns 0 both when no user matches the credentials and when the DAO lookup fails, because
     * getUser folds both cases into null.
     */
    public static long getUserId(UserDAO userDAO, String userName, String password) {
        User user = getUser(userDAO, userName, password);
        if (user != null) {
            return user.getId();
        } else {
            return 0;
        }
    }

    /**
     * A DAOException is swallowed, so the caller cannot tell a failed lookup from wrong
     * credentials; both give null.
     */
    public static User getUser(UserDAO userDAO, String userName, String password) {
        User user = null;
        try {
            user = userDAO.getUser(userName, password);
        } catch (DAOException e) {
        }
        return user;
    }

    public static String getDbDir() {
        return BASE_DIR + "/db";
    }

    /**
     * Personal storage lives at BASE_DIR/personals/1000/<userId>/ with one subdirectory per
     * purpose: file holds the current files read by getCurrentFile, hfile holds history read by
     * getPersonalHistoryFile, and temp, index, hindex, metadata and db sit beside them. The
     * builders differ only in the last segment and add no trailing separator.
     */
    public static String getPersonalFullBaseDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/file";
    }

    public static String getPersonalTempDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/temp";
    }

    public static String getPersonalFullHBaseDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/hfile";
    }

    public static String getPersonalIndexDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/index";
    }

    public static String getPersonalHIndexDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/hindex";
    }

    public static String getPersonalMetadataDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/metadata";
    }

    /**
     * Database directories sit one level deeper, under db/; for user 7 this gives
     * BASE_DIR/personals/1000/7/db/CreateData.
     */
    public static String getPersonalDatabaseDbDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId  + "/db/"
        + "CreateData";
    }

    public static String getPersonalBusinessDbDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/db/" + "business";
    }

    public static String getPersonalForumDbDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/db/" + "forum";
    }

    /**
     * Group storage mirrors the personal layout under BASE_DIR/groups/1000/<groupId>/, so the same
     * relative path resolves the same way for a user or a group.
     */
    public static String getGroupFullBaseDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/file";
    }

    public static String getGroupFullHBaseDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/hfile";
    }

    public static String getGroupTempDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/temp";
    }

    public static String getGroupIndexDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/index";
    }

    /**
     * The website folder is inside the group's file tree, so the group file lookups below treat it
     * as ordinary group content.
     */
    public static String getGroupWebsiteDir(long groupId) {
        return getGroupFullBaseDir(groupId) + "/website";
    }

    public static String getGroupHIndexDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/hindex";
    }

    public static String getGroupDatabaseDbDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/db/" + "CreateData";
    }

    public static String getSiteBusinessDbDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/db/" + "business";
    }

    public static String getSiteForumDbDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/db/" + "forum";
    }


    public static String getGroupMetadataDir(long groupId) {
        return BASE_DIR + "/groups/1000/" + groupId + "/metadata";
    }

    /**
     * Builds the same string as getPersonalTempDir.
     */
    public static String getTempDir(long userId) {
        return BASE_DIR + "/personals/1000/" + userId + "/temp";
    }

    /**
     * The settings file sits outside the file/ tree, under an "Application
     * Data/CreateData/metadata" path whose first segment contains a space.
     */
    public static File getSettingsFile(long userId) {
        return new File(BASE_DIR + "/personals/1000/" + userId +"/" + "Application Data" + "/"
                        + "CreateData" +"/metadata/personal.cs");
    }

    public static File getCollatooClient() {
        return new File(BASE_DIR + "/collatooclient-1.0.1.jar");
    }
    /**
     * Returns the highest version among siblings named status^user^version^<fileName> in the same
     * directory, or 0 when the directory is missing or nothing matches. Names starting with "p^"
     * and entries that are not plain files are left out. For "c^bob^3^a.txt" the caret search
     * starts at index 2 and finds the one after "bob", the next caret closes "3", and the
     * remainder must equal "3^a.txt" exactly.
     */
    public static long getLastVersion(String fullPath) {
        long version = 0;
        File file = new File(fullPath);
        String fileName = file.getName();
        File parent = file.getParentFile();
        if (!parent.exists()) {
            return 0;
        }
        File[] children = parent.listFiles();
        for (File child : children){
            if (child.isFile()) {
                String childName = child.getName();
                if (childName.startsWith("p^") || !childName.endsWith("^" + fileName)) {
                    continue;
                }
                // Starting the search at index 2 passes over a caret at index 1, so the caret
                // found is the one that follows the user name.
                int index1 = childName.indexOf("^", 2);
                if (index1 != -1) {
                    int index2 = childName.indexOf("^", index1 + 1);
                    String versionNumber = childName.substring(index1 + 1, index2);
                    // Rejects names where more carets follow the version, e.g. "c^bob^3^x^a.txt"
                    // for fileName "a.txt": the version parsed is "3", but the remainder
                    // "3^x^a.txt" is not "3^a.txt".
                    if (!childName.substring(index1 + 1).equals
                            (versionNumber
                                    + "^" + fileName)) {
                        continue;
                    }
                    else {
                        long versionCandidate = 0;
                        // A non-numeric version leaves the candidate at 0, which can never beat
                        // the running maximum because that also starts at 0.
                        try {
                            versionCandidate = Long.parseLong(versionNumber);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (versionCandidate > version) {
                            version = versionCandidate;
                        }
                    }
                }
            }
        }
        return version;
    }
    /**
     * Returns null for a null or empty path or for version 0, which getLastVersion uses to mean no
     * version. A missing leading slash is added so "docs/a.txt" and "/docs/a.txt" join the same
     * way, and a path such as "/../../x" that normalizes outside the user's hfile directory yields
     * null before any directory is listed.
     */
    public static File getPersonalHistoryFile(long userId, String path, long version) {
        if (path == null || path.length() == 0 || version == 0) {
            return null;
        }
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        String fullHistoryBaseDir = getPersonalFullHBaseDir(userId) + path;
        if (!isWithinDir(getPersonalFullHBaseDir(userId), fullHistoryBaseDir)) {
            return null;
        }
        return doGetHistoryFile(fullHistoryBaseDir, version);
    }

    /**
     * Same steps as getPersonalHistoryFile, rooted at the group's hfile directory.
     */
    public static File getGroupHistoryFile(long groupId, String path, long version) {
        if (path == null || path.length() == 0 || version == 0) {
            return null;
        }
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        String fullHistoryBaseDir = getGroupFullHBaseDir(groupId) + path;
        if (!isWithinDir(getGroupFullHBaseDir(groupId), fullHistoryBaseDir)) {
            return null;
        }
        return doGetHistoryFile(fullHistoryBaseDir, version);
    }

    /**
     * Both paths are made absolute and normalized before comparing, so "." and ".." segments are
     * resolved first. Path.startsWith compares whole name elements, so "/d/hfile2/x" is not within
     * "/d/hfile". A string that cannot be turned into a path gives false.
     */
    private static boolean isWithinDir(String baseDir, String fullPath) {
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(fullPath).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Scans the parent directory and returns the first entry whose name, passed through
     * Util.getFileNameWithoutVersion, equals the requested name and whose Util.getVersion value
     * equals version; null when the parent is missing or nothing matches. Unlike getLastVersion,
     * this loop does not check whether the entry is a plain file.
     */
    private static File doGetHistoryFile(String path, long version) {
        File fullPath = new File(path);
        String fileName = fullPath.getName();
        File parent = fullPath.getParentFile();
        if (!parent.exists()) {
            return null;
        }
        File[] children = parent.listFiles();
        for (File child : children){
            String childName = child.getName();
            if (!Util.getFileNameWithoutVersion(childName).equals(fileName)) {
                continue;
            }
            if (Util.getVersion(childName) == version) {
                return child;
            }
        }
        return null;
    }

    /**
     * Finds the full path of the newest version: getLastVersion picks the number, then a second
     * scan returns parent + "/" + the child carrying that number. This scan does not skip "p^"
     * names, so such an entry with the same number can be the one returned. Null for a null path
     * or a missing parent.
     */
    public static String getPathWithVersion(String path) {
        if (path == null) {
            return null;
        }
        long version = getLastVersion(path);
        File file = new File(path);
        String fileName = file.getName();
        File parent = file.getParentFile();
        if (!parent.exists()) {
            return null;
        }
        File[] children = parent.listFiles();
        for (File child : children){
            if (child.isFile()) {
                String childName = child.getName();
                if (!childName.endsWith("^" + fileName)) {
                    continue;
                }
                int index1 = childName.indexOf("^", 2);
                if (index1 != -1) {
                    int index2 = childName.indexOf("^", index1 + 1);
                    String versionNumber = childName.substring(index1 + 1, index2);
                    if (!childName.substring(index1 + 1).equals
                            (versionNumber
                                    + "^" + fileName)) {
                        continue;
                    } else {
                        long versionCandidate = 0;
                        try {
                            versionCandidate = Long.parseLong(versionNumber);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (versionCandidate == version) {
                            return parent + "/" + childName;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the stored name for one version: path "/docs/a.txt", status "c", user "bob" and
     * version 3 give File("/docs", "c^bob^3^a.txt"). The path must contain a slash, since the text
     * after the last one becomes the file name.
     */
    public static File getVersionFile(String path, String status, String userName, long version) {
        int lastIndex = path.lastIndexOf("/");
        String parent = path.substring(0, lastIndex);
        String child = status + "^" + userName + "^" + version + "^"
                + path.substring(lastIndex + 1);
        return new File(parent, child);
    }

    /**
     * Joins path onto the user's file directory without adding a slash, so path needs a leading
     * "/". Without it the name fuses with the last segment, e.g. ".../filedocs", which isWithinDir
     * rejects, and the result is false.
     */
    public static boolean personalFileExists(long userId, String path) {
        String fullPath = getPersonalFullBaseDir(userId) + path;
        if (!isWithinDir(getPersonalFullBaseDir(userId), fullPath)) {
            return false;
        }
        return fileExists(fullPath);
    }

    /**
     * Group counterpart of personalFileExists, with the same leading-slash requirement.
     */
    public static boolean groupFileExists(long groupId, String path) {
        String fullPath = getGroupFullBaseDir(groupId) + path;
        if (!isWithinDir(getGroupFullBaseDir(groupId), fullPath)) {
            return false;
        }
        return fileExists(fullPath);
    }

    /**
     * @param fullPath
     * @return
     * true if there is a current file with same file name is found in the parent folder.
     */
    private static boolean fileExists(String fullPath) {
        // Matching ignores case: both the wanted name and each entry name are lowercased. An entry
        // counts only when the text after its third caret equals the name, so "c^bob^3^Report.TXT"
        // matches "report.txt", while a plain "report.txt" with no carets does not.
        File fullPathFile = new File(fullPath);
        File parent = fullPathFile.getParentFile();
        String fileName = fullPathFile.getName();
        String lcFileName = fileName.toLowerCase();
        // isDirectory is false for a missing parent, so a path whose directory does not exist also
        // returns false here.
        if (!parent.isDirectory()) {
            return false;
        }
        for (File child : parent.listFiles()){
            if (child.isFile()) {
                String childName = child.getName().toLowerCase();
                if (!childName.endsWith(lcFileName)) {
                    continue;
                }
                int index = childName.indexOf("^");
                if (index != -1){
                    index = childName.indexOf("^", index + 1);
                    if (index != -1){
                        index = childName.indexOf("^", index + 1);
                        if (index != -1){
                            U.p("child name:" + childName.substring(index + 1));
                            if (childName.substring(index + 1).equals(lcFileName)){
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the stored File for path in the user's file directory, or null when the path leaves
     * that directory, the directory is missing or no entry matches. Unlike fileExists, the name
     * comparison is case-sensitive. When several versions share the name, the first one listed
     * wins, and listFiles does not guarantee any order.
     */
    public static File getCurrentFile(long userId, String path) {
        String fullPath = getPersonalFullBaseDir(userId) + path;
        if (!isWithinDir(getPersonalFullBaseDir(userId), fullPath)) {
            return null;
        }
        File parent = new File(fullPath).getParentFile();
        int lastIndex = fullPath.lastIndexOf("/");
        String fileName = fullPath.substring(lastIndex + 1);
        if (!parent.isDirectory()) {
            return null;
        }
        for (File child : parent.listFiles()){
            U.p(child.getName());
            if (child.isFile()) {
                String childName = child.getName();
                if (!childName.endsWith(fileName)) {
                    continue;
                }
                int index = childName.indexOf("^");
                if (index != -1){
                    index = childName.indexOf("^", index + 1);
                    if (index != -1){
                        index = childName.indexOf("^", index + 1);
                        if (index != -1){
                            if (childName.substring(index + 1).equals(fileName)){
                                return child;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Group counterpart of getCurrentFile, with the same case-sensitive third-caret match and the
     * same dependence on listing order.
     */
    public static File getCurrentGroupFile(long groupId, String path) {
        String fullPath = getGroupFullBaseDir(groupId) + path;
        if (!isWithinDir(getGroupFullBaseDir(groupId), fullPath)) {
            return null;
        }
        File parent = new File(fullPath).getParentFile();
        int lastIndex = fullPath.lastIndexOf("/");
        String fileName = fullPath.substring(lastIndex + 1);
        if (!parent.isDirectory()) {
            return null;
        }
        for (File child : parent.listFiles()){

            if (child.isFile()) {
                String childName = child.getName();
                if (!childName.endsWith(fileName)) {
                    continue;
                }
                int index = childName.indexOf("^");
                if (index != -1){
                    index = childName.indexOf("^", index + 1);
                    if (index != -1){
                        index = childName.indexOf("^", index + 1);
                        if (index != -1){
                            if (childName.substring(index + 1).equals(fileName)){
                                return child;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @param userId
     * @param file
     * A file below the user's base directory.
     * @return
     * The path of the file relative to the user's base directory, with "/" as separator.
     */
    public static String getTruncatedPath(long userId, File file) {
        // Cuts the absolute base path plus one separator off the file's absolute path, then turns
        // backslashes into slashes. Base /s/personals/1000/7/file and file
        // /s/personals/1000/7/file/docs/a.txt give "docs/a.txt". The cut is by length alone, so
        // the result only has meaning for files below the base.
        String baseDir = getPersonalFullBaseDir(userId);
        String baseUrl = new File(baseDir).getAbsolutePath();
        String truncatedPath = file.getAbsolutePath().substring(baseUrl.length() + 1);
        return Util.replaceString(truncatedPath, '\\', "/");
    }

    /**
     * Group counterpart of getTruncatedPath, cutting by the length of the group's file directory.
     */
    public static String getTruncatedGroupPath(long groupId, File file) {
        String baseDir = getGroupFullBaseDir(groupId);
        String baseUrl = new File(baseDir).getAbsolutePath();
        String truncatedPath = file.getAbsolutePath().substring(baseUrl.length() + 1);
        return Util.replaceString(truncatedPath, '\\', "/");
    }

    /**
     * Fills the placeholder "0" in target. Because replace treats "0" as a repeated run, "Hi 00"
     * becomes "Hi " followed by to.
     */
    public static String getMessage(String target, String to) {
        return replace(target, "0", to);
    }

    /**
     * Fills placeholders in index order, replacing one first run for each: "Dear 0, you have 1
     * new" with {"Ann", "3"} becomes "Dear Ann, you have 3 new". Each round searches the text
     * produced so far, so digits inside values inserted earlier can also be replaced.
     */
    public static String getMessage(String target, String[] to) {
        for (int i = 0, len = to.length; i < len; i++) {
            target = WebUtil.replace(target, String.valueOf(i), to[i]);
        }
        return target;
    }

    /**
     * Accepts only ASCII letters and digits; an empty string passes and null throws.
     */
    public static boolean isAllowableString(String inputString) {
        String allowableString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int len = inputString.length();
        for (int i = 0; i < len; i++) {
            if (allowableString.indexOf(inputString.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the first run of the from pattern with to.
     * @param target
     * @param from
     * @param to
     * @return
     */
    public static String replace(String target, String from, String to) {
        // from is a regular expression, so its metacharacters are interpreted; to is put in as it
        // is. A run of repeats is replaced once: replace("a00b0", "0", "X") gives "aXb0".
        return target.replaceFirst("(?:" + from + ")+", Matcher.quoteReplacement(to));
    }

    /**
     * sep is a regular expression, so "." or "|" must be escaped to split literally. "4,8,15" with
     * "," gives [4, 8, 15]. Any token that is not a long, including the single empty token from an
     * empty input, throws NumberFormatException.
     */
    public static List<Long> stringToLongArray(String input, String sep) {
        List<Long> arrLong = new ArrayList<Long>();
        List<String> arrString = Arrays.asList(Pattern.compile(sep).split(input));

        for (String s : arrString) {
            arrLong.add(Long.valueOf(s));
        }
        return arrLong;
    }

    /**
     * null stays null, empty becomes "/", and a path without a leading slash gets one, so "docs"
     * becomes "/docs".
     */
    public static String rectifyPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.length() == 0) {
            path = "/";
        } else if (path.charAt(0) != '/') {
            return "/" + path;
        }
        return path;
    }

    /**
     * Accepts "-1", or a run of digits whose last character may instead be one of k, m, g or t in
     * either case. "512", "20m" and "3T" pass, while "1.5G", " 20M" and "-2" fail. An empty value
     * is rejected.
     */
    public static boolean validateDataLabel(String value) {
        if (value == null) {
            return false;
        }
        if (value.equals("-1")) {
            return true;
        }
        if (value.isEmpty()) {
            return false;
        }
        String numbers = "1234567890";
        String letters = "kKmMgGtT";
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (i == length - 1) {
                if (numbers.indexOf(c) == -1 && letters.indexOf(c) == -1) {
                    return false;
                }
            } else {
                if (numbers.indexOf(c) == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param label
     * @return
     * value in bytes, 0 if invalid, -1 if unlimited
     */
    public static long getStorageValue(String label) {
        // Turns a label into bytes using powers of 1024: "20M" gives 20 × 1048576 = 20971520 and
        // "1T" gives 1099511627776. Without a unit letter the whole label is parsed, so "-1" stays
        // -1 and "512" means 512 bytes. Anything unparsable gives 0.
        if (label == null || label.isEmpty()) {
            return 0;
        }
        long multiplier = 1;
        char indicator = label.charAt(label.length() - 1);
        switch (indicator) {
        case 'k':
        case 'K':
            multiplier = 1024l;
            break;
        case 'm':
        case 'M':
            multiplier = 1024 * 1024l;
            break;
        case 'g':
        case 'G':
            multiplier = 1024 * 1024 * 1024l;
            break;
        case 't':
        case 'T':
            multiplier = 1024 * 1024 * 1024l * 1024l;
            break;
        }
        // The switch only picks the multiplier; this test decides whether the last character is a
        // unit that must be stripped before parsing.
        if (!"kKmMgGtT".contains("" + indicator)) {
            try {
                return Long.parseLong(label);
            } catch (Exception e) {
                return 0;
            }
        } else {
            try {
                return multiplier * Long.parseLong(label.substring(0, label.length() - 1));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     *
     * @param fileSize
     * can be a file, directory or database file
     * @return
     * 0 if fileSize is 0
     */
    public static long getDiskUsage(long fileSize) {
        // Rounds a size up to whole 4096-byte blocks. The low 12 bits are the remainder, and when
        // it is non-zero the size is cut down to a block boundary by shifting right and then left,
        // and one block is added. 5000 gives 4096 + 4096 = 8192, while 8192 and 0 come back
        // unchanged.
        long remainder = fileSize & 4095;
        if (remainder == 0) {
            return fileSize;
        } else {
            return 4096 + ((fileSize >>> 12) << 12);
        }
    }

    /**
     * Updates the billing date.
     *
     * @param user not null
     * @param userDAO not null
     */
    public static void updateBillingDate(User user, UserDAO userDAO) {
        // Check if billing date has passed and is the date is lapsed update it.
        // Billing date is not going to be updated if billing date is current date i.e. user has logged on the same day as billing date.
        LocalDate billingDate = user.getCurrentBillingDate();
        // Period.between is negative only when the billing date lies before today. Each call moves
        // the date forward by one month only, so after a gap of several months the new date can
        // still be in the past and is moved again on the next call.
        LocalDate today = LocalDate.now();
        if (Period.between(today, billingDate).isNegative()) {
            billingDate = billingDate.plusMonths(1);
            LocalDateTime registrationDate = user.getCreationDate();
            try {
                // Pins the day back to the registration day. plusMonths has already clamped to the
                // month's last day, so when withDayOfMonth throws, the clamped date stays.
                // Registered on 31 January, the date becomes 28 or 29 February; the next advance
                // gives 28 March, which is pinned back to 31 March.
                billingDate = billingDate.withDayOfMonth(registrationDate.getDayOfMonth());
            } catch (DateTimeException e) {
                // Expected exception: if registration date is late in the month and billing month does
                // not have the same date, e.g. registered at 31st Jan and now billing at 31st Feb.
            }
            try {
                // The in-memory bandwidth counters are reset only after the store accepts the new
                // date; on DAOException the counters keep their values.
                userDAO.updateBillingDate(user.getId(), billingDate);
                user.setDownBandwidthUsed(0);
                user.setUpBandwidthUsed(0);
            } catch (DAOException e) {
                // Ignore.
            }
        }
    }

    /**
     * Utility method to get the base url of the application.
     * The base url, is similar to the Context url, but always ends with a "/".
     *
     * @param request not null
     * @return
     * e.g. http://localhost:8080/[appName]/
     */
    public static String getBaseURL(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder(50);
        if (request.isSecure()) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }
        sb.append(request.getServerName());
        // the port the client asked for, which a proxy in front may not share with this server
        int serverPort = request.getServerPort();
        if (serverPort != 80) {
            sb.append(":" + serverPort);
        }
        // getContextPath is empty for the root context, so the else branch appends "/" and the URL
        // still ends with a slash.
        String contextPath = request.getContextPath();
        if (contextPath.equals("/")) {
            sb.append(contextPath);
        } else {
            sb.append(contextPath + "/");
        }
        return sb.toString();
    }

    /**
     * Allows letters, space, hyphen and apostrophe, checked after lowercasing; an empty name
     * passes and null throws.
     */
    public static boolean validateName(String name) {
        String allowed = "abcdefghijklmnopqrstuvwxyz -'";
        String lowerCaseName = name.toLowerCase();
        int length = lowerCaseName.length();
        for (int i = 0; i < length; i++) {
            char c = lowerCaseName.charAt(i);
            if (allowed.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like validateName, but digits, comma, slash and # are also allowed.
     */
    public static boolean validateAddress(String name) {
        String allowed = "0123456789abcdefghijklmnopqrstuvwxyz -',/#";
        String lowerCaseName = name.toLowerCase();
        int length = lowerCaseName.length();
        for (int i = 0; i < length; i++) {
            char c = lowerCaseName.charAt(i);
            if (allowed.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows letters, digits, space and hyphen; an empty value passes.
     */
    public static boolean validateZipCode(String name) {
        String allowed = "0123456789abcdefghijklmnopqrstuvwxyz -";
        String lowerCaseName = name.toLowerCase();
        int length = lowerCaseName.length();
        for (int i = 0; i < length; i++) {
            char c = lowerCaseName.charAt(i);
            if (allowed.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows digits, space, plus, hyphen and parentheses, compared without lowercasing; an empty
     * value passes.
     */
    public static boolean validatePhone(String name) {
        String allowed = "0123456789 +-()";
        int length = name.length();
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            if (allowed.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * User name validation involves more checking than just valid format, e.g. it must not be empty;
     * it can't be one of the reserved names, etc.
     * @param name
     * @return
     */
    public static boolean validateUserName(String name) {
        //make everything lower case
        String allowed = "abcdefghijklmnopqrstuvwxyz0123456789.-";
        // Allows letters, digits, dot and hyphen after lowercasing, and then the first character
        // must not be a digit. An empty name passes the loop and then throws
        // StringIndexOutOfBoundsException at charAt(0), so callers must reject empty names first.
        String lowerCaseName = name.toLowerCase();
        int length = lowerCaseName.length();
        for (int i = 0; i < length; i++) {
            char c = lowerCaseName.charAt(i);
            if (allowed.indexOf(c) == -1) {
                return false;
            }
        }
        //should not start with a number
        char firstChar = lowerCaseName.charAt(0);
        if ("0123456789".indexOf(firstChar) != -1) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given user has permission to perform an action on the given group.
     *
     * @param groupDAO not null
     * @param groupId
     * @param userId
     * @return
     * true if the user has permission.
     */
    public static boolean hasPermissionToGroup(GroupDAO groupDAO, long groupId, long userId) {
        // getGroupAndVerifyMember returning a group is the sole test. A DAOException counts as no
        // permission rather than being passed on.
        Group group = null;
        try {
            group = groupDAO.getGroupAndVerifyMember(groupId, userId);
        } catch (DAOException e) {
            // Ignore.
        }

        if (group != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Replaces every instance of the from character with to String.
     * Looks more powerful than it actually is- this method does not check
     * for patterns.
     *
     * @param s
     * Null allowed.
     */
    public static String replaceString(String s, char c, String with) {
        // Each occurrence of c becomes the whole with string, and the doubled capacity is only a
        // size hint. "docs\a.txt" with a backslash and "/" gives "docs/a.txt".
        if (s == null) {
            return null;
        }
        int length = s.length();
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = 0; i < length; i++) {
            char c2 = s.charAt(i);
            if (c2 == c) {
                sb.append(with);
            } else {
                sb.append(c2);
            }
        }
        return sb.toString();
    }

    /**
     * Stores the user's last page asynchronously on the given executor service.
     *
     * @param userId
     * @param lastPage
     * @param userDAO
     * @param executorService
     */
    public static void setUserLastPage(final long userId, final String lastPage, final UserDAO userDAO, ExecutorService executorService) {
        // The write runs later on an executor thread, so this method returns before the page is
        // stored. A DAOException there is dropped, and the Future that submit returns is
        // discarded.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    userDAO.setLastPage(userId, lastPage);
                } catch (DAOException e) {
                }
            }
        };
        executorService.submit(runnable);//returns Future object if interested in it. 
    }

    /**
     * Writes the digest bytes as the entire file content, replacing whatever the file held.
     */
    public static void writeDigest(byte[] digest, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(digest);
        fos.close();
    }

    /**
     * @param file
     * A digest file of max 500 bytes.
     * @return
     *  null if the length of the file >= 500 or an IOException occurs.
     * @throws FileNotFoundException
     */
    public static byte[] readDigest(File file) throws FileNotFoundException {
        // Reads once into a 500-byte buffer and keeps a copy of exactly the bytes read when fewer
        // than 500 came back; a read of 500 bytes yields null. A 20-byte SHA-1 digest from
        // createDigest fits well inside this limit.
        int max = 500;
        byte[] buffer = new byte[max];
        FileInputStream fis = new FileInputStream(file);
        byte[] digest = null;
        try {
            int count = fis.read(buffer);
            if (count < max) {
                digest = new byte[count];
                for (int i = 0; i < count; i++) {
                    digest[i] = buffer[i];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return digest;
    }

    /**
     * @param email
     * @return
     * message
     */
    public static byte[] createMessageFromRegisteredEmail(String email) {
        // The message is SALT, a space, the email, a space, and then eight JVM and operating
        // system properties joined with no separator. The same email therefore yields different
        // bytes on a different Java installation, OS or temp directory. An absent property appears
        // as "null".
        String messageString = SALT + " " + email
        + " " + System.getProperty("java.version") // Java Runtime Environment version
        + System.getProperty("java.vendor") // Java Runtime Environment vendor
        + System.getProperty("java.home") // Java installation directory
        + System.getProperty("java.vm.version") // Java Virtual Machine implementation version
        + System.getProperty("os.name") // Operating system name
        + System.getProperty("os.arch") // Operating system architecture
        + System.getProperty("os.version") // Operating system version
        + System.getProperty("java.io.tmpdir"); // Default temp file path
        byte[] message = null;
        try {
            // ISO-8859-1 maps each character to one byte, and characters outside it become '?'.
            // Every Java platform must support this charset, so the catch is not expected to run.
            message = messageString.getBytes("iso-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    public static byte[] encode64(byte[] message) {
        // The true flag asks commons-codec for chunked output: lines of 76 characters separated by
        // CRLF.
        return Base64.encodeBase64(message, true);
    }

    public static byte[] decode64(byte[] message) {
        // commons-codec skips characters outside the Base64 alphabet while decoding, so the line
        // breaks added by encode64 do not disturb it.
        return Base64.decodeBase64(message);
    }

    public static byte[] createDigest(byte[] message) {
        // Each call creates a new jasypt Digester set to SHA-1, which returns a 20-byte hash of
        // message.
        Digester digester = new Digester();
        digester.setAlgorithm("SHA-1");
        return digester.digest(message);
    }

    public static boolean compareBytes(byte[] b1, byte[] b2) {
        // Two nulls compare as unequal. Otherwise the lengths must match, and the loop stops at
        // the first differing byte.
        if (b1 == null || b2 == null) {
            return false;
        }
        int length = b1.length;
        if (length != b2.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean charactersAcceptable(String acceptableCharacters, String s) {
        // Each character is looked up as a one-character string; an empty s passes and a null s
        // throws.
        int length = s.length();
        for (int i = 0; i < length; i++) {
            String c = s.substring(i, i + 1);
            if (acceptableCharacters.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsForbiddenCharacters(String s) {
        // Null counts as having no forbidden characters, and any single character from
        // FORBIDDEN_CHARACTERS makes the result true.
        if (s == null) {
            return false;
        }
        int length = s.length();
        for (int i = 0; i < length; i++) {
            String character = s.substring(i, i + 1);
            if (FORBIDDEN_CHARACTERS.indexOf(character) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the version number and the owner together with the status of the object (file or directory) in
     * a metadata file.
     *
     * @param fullPath
     * where to save the file
     *
     * @param owner
     * User name of owner
     *
     * @param version
     *
     * @param status
     */
    public static void saveFileMetadata(String fullPath, String owner, long version, String status) {
        // Parent directories are created only when the metadata file does not exist yet. The three
        // values are written as a properties file, which Properties.store begins with a timestamp
        // comment line. IO failures are printed, not thrown, so the caller cannot tell that a
        // write failed.
        File metadataFile = new File(fullPath);
        if (!metadataFile.exists()) {
            metadataFile.getParentFile().mkdirs();
        }

        Properties properties = new Properties();
        properties.setProperty("version", Long.toString(version));
        properties.setProperty("owner", owner);
        properties.setProperty("status", status);

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(metadataFile);
            properties.store(fileWriter, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the metadata file for an object (file or directory).
     *
     * @param fullPath
     * @return
     *
     * null if the file was not found
     */
    public static DiskObject readFileMetadata(String fullPath) {
        // Returns null only when the file is missing. A failed load still returns an object, with
        // its fields unset.
        DiskObject diskObject = new DiskObject();
        File metadataFile = new File(fullPath);
        if (!metadataFile.exists()) {
            return null;
        }
        Properties properties = new Properties();
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(metadataFile);
            properties.load(fileReader);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                }
            }
        }
        // Fields are set in order, so a missing or non-numeric version throws after owner is set
        // and leaves status unset; the partial object is still returned.
        try {
            diskObject.setOwner(properties.getProperty("owner"));
            diskObject.setVersion(Long.parseLong(properties.getProperty("version")));
            diskObject.setStatus(properties.getProperty("status"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diskObject;
    }

    public static void main(String[] args) {
        // String concatenation calls the anonymous object's overridden toString, so s is the
        // literal followed by that text.
        String acceptable = "0123456789abcdefghijklmnopqrstuvwxyz";
        Object obj = new Object() { public String toString() { return "moi"; } };
        String s = "budi2020-" + obj;
        U.p(s);
    }

}
