/*
 * Mutable bean for one application entry; the int id and displayOrder default to 0 until set, and
 * User holds a list of these.
 */
package model;

/**
 * An application of the web desktop: its name, label, address and place in the menu.
 */
public class Application {

    private int id;
    private String name;
    private String label;
    private String uri;
    private String description;
    /**
     * Only a number stored here; nothing in this class sorts by it, so any ordering is left to its
     * readers.
     */
    private int displayOrder;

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
