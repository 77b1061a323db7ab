/*
 * Mutable bean for one form, whose int fields default to 0 until set.
 */
package model;

/**
 * An entry form over a table of a user or group database.
 */
public class Form {

    private int id;
    private String name;
    /**
     * Points at the Table by its id, not by object, so the two are joined by number alone.
     */
    private int tableId;
    private int ownerId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }
}
