/*
 * Runs JUnit 4 tests under Spring's test runner, which injects the action and DAO beans from
 * `applicationContext.xml`. Each test that reads or writes users or applications casts the
 * injected interface to its HSQLDB class. It then replaces that object's data source with a newly
 * built pool over a file-based HSQLDB database, so those tests do not use the data source
 * configured in the context. The tests mostly print what they read. `testCreateUser`, `getUsers`
 * and `getUser` fail on a `DAOException`, while `getAllApps`, `getUserApps` and `runSQL` only
 * print the stack trace and so pass even when a query fails.
 */
package dao;

import action.GroupAction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import model.Application;
import model.User;
import model.UserApplication;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "../applicationContext.xml")
public class UserTest {

    @Autowired
    GroupAction groupAction;

    @Autowired
    GroupDAO groupDAO;

    @Autowired
    UserDAO userDAO;

    @Autowired
    ApplicationDAO applicationDAO;
    
    /**
     * Builds a DBCP pool from three pieces: a `GenericObjectPool` created without a factory, a
     * `DriverManagerConnectionFactory` that opens raw connections to the URL, and a
     * `PoolableConnectionFactory` that links the two. Each call creates a separate pool, so every
     * test gets its own.
     */
    private DataSourceWrapper createDataSourceWrapper(){ 
        DataSourceWrapper dataSourceWrapper = new DataSourceWrapper();

        GenericObjectPool connectionPool = new GenericObjectPool(null);
        // With `shutdown=true`, HSQLDB closes the database once its last connection is closed.
        String url = "jdbc:hsqldb:file:/home/jdoe/CreateData/db/CreateData;shutdown=true";
        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, "sa", "");
        // registers itself as the factory of the pool
        new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);
        DataSource dataSource = new PoolingDataSource(connectionPool);
        dataSourceWrapper.setDataSource(dataSource);
        return dataSourceWrapper;
    }
    @Test
    public void testCreateUser(){
        // The cast requires the injected bean to be a `UserDAOHsqldbImpl`; any other
        // implementation ends the test with a `ClassCastException`.
        UserDAOHsqldbImpl userDAOImpl = (UserDAOHsqldbImpl)userDAO;
        userDAOImpl.setDataSourceWrapper(createDataSourceWrapper());
        User user = new User();
        user.setEmail("jdoe@mail.example");
        user.setUserName("jdoe");
        user.setFirstName("john");
        user.setLastName("Doe");
        user.setPassword("password");
        try {
            // The returned `User` is not checked, so the test passes whenever `createUserByAdmin`
            // returns without throwing.
            userDAOImpl.createUserByAdmin(user);
            System.out.println("user probably created");
        } catch (DAOException e) {
            System.out.println("ERROR: " + e.getMessage());
            fail(e.getMessage());
        }
    }

   @Test
   public void getUsers(){
       UserDAOHsqldbImpl userDAOImpl = (UserDAOHsqldbImpl)userDAO;
       userDAOImpl.setDataSourceWrapper(createDataSourceWrapper());
       try {
            // Only the size and each user's `toString` are printed; no count is asserted.
            List<User> users = userDAOImpl.getUsers();
            System.out.println("user count:" + users.size());
             for(User u:users){
                 System.out.println(u);
             }
        } catch (DAOException e) {
            fail(e.getMessage());
        }
   }
   
   @Test
   public void getUser(){
       String email = "jdoe@mail.example";
       String pwd = "password";
       UserDAOHsqldbImpl userDAOImpl = (UserDAOHsqldbImpl)userDAO;
       userDAOImpl.setDataSourceWrapper(createDataSourceWrapper());
       try {
           // Nothing about the result is asserted, so the test passes whatever `getUser` returns,
           // as long as no `DAOException` is thrown.
           User u = userDAOImpl.getUser(email, pwd);
           System.out.println(u);
       } catch (DAOException e) {
           fail(e.getMessage());
       }
   }
   
   @Test
   public void getAllApps(){
       System.out.println("getAllApps....");
       ApplicationDAOHsqldbImpl appDAOImpl = (ApplicationDAOHsqldbImpl)applicationDAO;
       appDAOImpl.setDataSourceWrapper(createDataSourceWrapper());
       try {
            List<Application> apps = appDAOImpl.getAllApplications();
            System.out.println("apps.size() = " + apps.size());
            for(Application a:apps){
                System.out.println(a.getId() + ", " + a.getName());
            }
        } catch (DAOException e) {
            // Printing instead of calling `fail` means a data access error leaves this test
            // passing.
            e.printStackTrace();
        }
   }
   
   @Test
   public void getUserApps(){
       // The user id is hard-coded, so the output depends entirely on what the database file
       // contains.
       long userId = 10;
       System.out.println("getUserApps with userId " + userId);
       ApplicationDAOHsqldbImpl appDAOImpl = (ApplicationDAOHsqldbImpl)applicationDAO;
       appDAOImpl.setDataSourceWrapper(createDataSourceWrapper());
       try {
            List<UserApplication> userApplications = appDAOImpl.getUserApplications(userId);
            for(UserApplication u:userApplications){
                System.out.println(u);
            }
        } catch (DAOException e) {
            e.printStackTrace();
        }
   }
   
   @Test
   public void runSQL(){
       String sql = "SELECT id, name, label, uri, display_order, description  FROM applications  "
            + " WHERE id = 1 OR id = 2 OR id = 3 OR id = 4 OR id = 5  ORDER BY display_order";
       sql = "SELECT * FROM group_members";
       
       DataSourceWrapper wrapper = createDataSourceWrapper();
       
       // Takes a connection straight from the pool, bypassing the DAOs; try-with-resources hands
       // it back to the pool when done.
       try (Connection connection = wrapper.getDataSource().getConnection()) {
            try (Statement statement = connection.createStatement()) {
                ResultSet resultSet = statement.executeQuery(sql);
                System.out.println(sql);
                while (resultSet.next()) {
                    // Reading columns 1 to 3 assumes the query returns at least three columns;
                    // fewer would throw an `SQLException`, which the catch below only prints.
                    System.out.println(resultSet.getString(1));
                    System.out.println(resultSet.getString(2));
                    System.out.println(resultSet.getString(3));
                    System.out.println("-------------------------");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
   }
}
