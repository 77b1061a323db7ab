package dao;

import java.util.List;
import java.util.Map;

import model.Form;
import model.Table;
import model.TableField;

/**
 * Every operation names the database it works on. Tables are addressed by int id or by name, and
 * forms by String id.
 */
public interface DatabaseDAO {
    
    void init(String username) throws DAOException;

    void createTable(String databaseName, String tableName, long ownerId, List<TableField> fields)
            throws DAOException;

    List<Table> getTables(String databaseName) throws DAOException;

    List<TableField> getTableFields(String databaseName, int tableId) throws DAOException;

    List<TableField> getTableFields(String databaseName, String tableName) throws DAOException;

    List<String[]> getRows(String databaseName, String tableName) throws DAOException;

    /**
     * columnType is passed as a String alongside the new value, which is also a String.
     */
    void updateCell(String databaseName, String column, int updateId, String updateValue, String columnType) throws DAOException;

    void deleteTable(String databaseName, int tableId, String dbType) throws DAOException;

    long getTableOwnerId(String databaseName, int tableId) throws DAOException;

    /**
     * This overload takes only a table name and returns an int. The other takes a table id and a
     * map of column values.
     */
    int addRow(String databaseName, String tableName) throws DAOException;

    void addRow(String databaseName, int tableId, Map<String, String> values) throws DAOException;

    void deleteRow(String dbBaseName, String tableName, int rowId) throws DAOException;

    void createForm(String databaseName, String formId, long ownerId, int acceptEntry, String properties)
            throws DAOException;

    void updateForm(String databaeBaseName, String formId, String properties) throws DAOException;

    List<Form> getForms(String databaseName) throws DAOException;

    String getFormProperties(String databaseName, String formId) throws DAOException;

    void deleteForm(String databaseName, String formId) throws DAOException;

    long getFormOwnerId(String databaseName, String formId) throws DAOException;

    boolean formExists(String database, String entryFormId) throws DAOException;
}
