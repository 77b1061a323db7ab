/*
 * Gives each DAO a logger and JDBC connections from two places: the DataSource handed out by the
 * DataSourceWrapper, with or without autocommit set, and an HSQLDB file database opened straight
 * through DriverManager. Callers open what they need here and hand the result set, statement and
 * connection back to closeDBObjects when done.
 */
package dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Superclass of the HSQLDB DAOs: connections from the main pool, or from a per-user or per-group
 * file database.
 */
public abstract class BaseDAO implements DAO {

    /**
     * Named after the runtime class, so each subclass logs under its own name.
     */
    protected Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Holds its own wrapper from the start, so a DAO works without the setter and then gets the
     * pool of DataSourceFactory.
     */
    private DataSourceWrapper dataSourceWrapper = new DataSourceWrapper();

    public void setDataSourceWrapper(DataSourceWrapper dataSourceWrapper) {
        this.dataSourceWrapper = dataSourceWrapper;
    }

    protected Connection getConnection() throws SQLException {
        return dataSourceWrapper.getDataSource().getConnection();
    }

    /**
     * With false the caller must commit or roll back before closing.
     */
    protected Connection getConnection(boolean autoCommit) throws SQLException {
        Connection connection = getConnection();
        connection.setAutoCommit(autoCommit);
        return connection;
    }

    /**
     * Opens the HSQLDB file database at dbPath; its own tables start with "_", which
     * sql.regular_names=false allows.
     */
    protected Connection getConnection(String dbPath) throws SQLException {
        try {
            Class.forName("org.hsqldb.jdbcDriver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e.getMessage());
        }
        return DriverManager.getConnection("jdbc:hsqldb:file:" + dbPath + ";shutdown=true;sql.regular_names=false", "sa", "");
    }

    /**
     * Each close has its own try, so one failure is logged and the rest still close; nulls are
     * skipped, so callers can pass only what they opened.
     */
    protected void closeDBObjects(ResultSet resultSet, Statement statement, Connection connection) {
        try {
            if (resultSet != null)
                resultSet.close();
        } catch (SQLException e) {
            log.error(e.getMessage());
        }
        try {
            if (statement != null)
                statement.close();
        } catch (SQLException e) {
            log.error(e.getMessage());
        }
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            log.error(e.getMessage());
        }
    }
}
