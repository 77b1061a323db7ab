/*
 * Tests the DAO implementations directly, without Spring or Struts. Each test first calls
 * JobTestCase.freshBase, which shuts down the previous pool and points WebUtil at a new temporary
 * base folder, so DataSourceFactory builds a new main database there on first use. One test covers
 * user creation and confirmation in the main database. The other two create a personal database
 * under the path from WebUtil.getPersonalDatabaseDbDir and work on its tables.
 */
package dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import action.JobTestCase;
import model.TableField;
import model.User;
import util.WebUtil;

/**
 * The DAO layer as the program joins it: DataSourceFactory's pool on a fresh base folder, and
 * the per-user file databases.
 */
public class DaoLayerTest {

    /**
     * The current test's base folder, checked for the db directory that the main database creates.
     */
    private File base;

    @Before
    public void setUp() throws Exception {
        base = JobTestCase.freshBase();
    }

    /**
     * Builds a column with the given name and type code, using the name as its description.
     */
    private static TableField field(String name, int type) {
        TableField field = new TableField();
        field.setName(name);
        field.setType(type);
        field.setDescription(name);
        return field;
    }

    @Test
    public void userIsFoundByLoginOnlyAfterConfirmationWithItsCode() throws Exception {
        UserDAOHsqldbImpl userDAO = new UserDAOHsqldbImpl();
        User user = new User();
        user.setUserName("walter01");
        user.setEmail("walter@example.com");
        user.setPassword("digest");
        user.setCode("c0de");
        // Creating the first user gives a positive id, and that first use of the database creates
        // the db folder and a non-empty country list.
        assertTrue(userDAO.createUser(user).getId() > 0);
        assertTrue(new File(base, "db").isDirectory());
        assertFalse(userDAO.getAllCountries().isEmpty());

        // An unconfirmed user is not found by login, and a wrong code leaves the user unconfirmed.
        assertNull(userDAO.getUser("walter01", "digest"));
        userDAO.confirmRegistration("walter01", "wrong");
        assertNull(userDAO.getUser("walter01", "digest"));
        userDAO.confirmRegistration("walter01", "c0de");
        assertEquals("walter@example.com", userDAO.getUser("walter01", "digest").getEmail());
        // After confirmation the email works as the login name too, while a wrong digest still
        // finds nobody.
        assertNotNull(userDAO.getUser("walter@example.com", "digest"));
        assertNull(userDAO.getUser("walter01", "other"));
    }

    @Test
    public void userDatabaseGetsTableWithRows() throws Exception {
        DatabaseDAOHsqldbImpl databaseDAO = new DatabaseDAOHsqldbImpl();
        // Owner 7 chooses the personal database folder; the same 7 is passed as the table owner
        // and read back at the end.
        String dbPath = WebUtil.getPersonalDatabaseDbDir(7);
        databaseDAO.init(dbPath);
        databaseDAO.createTable(dbPath, "pets", 7, Arrays.asList(field("name", 2), field("age", 1)));
        assertEquals(2, databaseDAO.addRow(dbPath, "pets"));
        Map<String, String> values = new HashMap<String, String>();
        values.put("name", "Rex");
        values.put("age", "3");
        // This addRow takes the table id from getTables and a map from column name to value.
        databaseDAO.addRow(dbPath, databaseDAO.getTables(dbPath).get(0).getId(), values);

        List<String[]> rows = databaseDAO.getRows(dbPath, "pets");
        assertEquals(3, rows.size());
        // The row holding Rex is the third; its name and age sit at indexes 1 and 2, after the
        // value at index 0.
        assertEquals("Rex", rows.get(2)[1]);
        assertEquals("3", rows.get(2)[2]);
        assertEquals(7, databaseDAO.getTableOwnerId(dbPath, 1));
    }

    /**
     * A table name that carries a semicolon and SQL must be refused with DAOException instead of
     * being run.
     */
    @Test(expected = DAOException.class)
    public void tableNameThatIsNoIdentifierIsRefused() throws Exception {
        DatabaseDAOHsqldbImpl databaseDAO = new DatabaseDAOHsqldbImpl();
        String dbPath = WebUtil.getPersonalDatabaseDbDir(7);
        databaseDAO.init(dbPath);
        databaseDAO.createTable(dbPath, "x; DROP TABLE _Tables", 7, Arrays.asList(field("name", 2)));
    }
}
