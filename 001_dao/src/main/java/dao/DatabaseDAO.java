/*
 * Declares operations on tables and forms kept inside a database: setting it up, creating,
 * listing, reading and deleting tables, reading and editing rows and cells, and creating, reading,
 * updating and deleting forms that hold a properties string. An owner id is given when a table or
 * form is created and can be read back later.
 */
package dao;

import java.util.List;
import java.util.Map;

import model.Form;
import model.Table;
import model.TableField;

/**
 * Every operation takes the path of the database it works on. Tables are addressed by int id or by
 * name, and forms by name.
 */
public interface DatabaseDAO {
    
    void init(String dbPath) throws DAOException;

    void createTable(String dbPath, String tableName, long ownerId, List<TableField> fields)
            throws DAOException;

    List<Table> getTables(String dbPath) throws DAOException;

    List<TableField> getTableFields(String dbPath, int tableId) throws DAOException;

    List<TableField> getTableFields(String dbPath, String tableName) throws DAOException;

    List<String[]> getRows(String dbPath, String tableName) throws DAOException;

    void updateCell(String dbPath, String tableName, int rowId, String fieldName, String value) throws DAOException;

    /**
     * Deleting a table takes both its id and its name.
     */
    void deleteTable(String dbPath, int tableId, String tableName) throws DAOException;

    long getTableOwnerId(String dbPath, int tableId) throws DAOException;

    /**
     * This overload returns an int and takes only the table name, while the other addresses the
     * table by id and takes a map of values.
     */
    int addRow(String dbPath, String tableName) throws DAOException;

    void addRow(String dbPath, int tableId, Map<String, String> values) throws DAOException;

    void deleteRow(String dbPath, String tableName, int rowId) throws DAOException;

    /**
     * A form is created against a table id and an owner, and updateForm later replaces only its
     * properties string.
     */
    void createForm(String dbPath, String formName, long ownerId, int tableId, String properties)
            throws DAOException;

    void updateForm(String dbPath, String formName, String properties) throws DAOException;

    List<Form> getForms(String dbPath) throws DAOException;

    String getFormProperties(String dbPath, String formName) throws DAOException;

    void deleteForm(String dbPath, String formName) throws DAOException;

    long getFormOwnerId(String dbPath, String formName) throws DAOException;

    boolean formExists(String dbPath, String formName) throws DAOException;
}
