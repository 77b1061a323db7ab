/*
 * Immutable id and name pair: both are set once in the constructor and have no setters.
 */
package model;

/**
 * A row of the countries table.
 */
public class Country {

    private int id;
    private String name;

    public Country(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
