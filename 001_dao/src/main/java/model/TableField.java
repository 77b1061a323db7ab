package model;

/**
 * A column of a user or group database table: name, type (1 integer, 2 text, 3 tinyint) and description.
 */
public class TableField {

    private String name;
    private int type;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
