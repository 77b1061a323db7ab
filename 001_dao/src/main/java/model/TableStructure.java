package model;

/**
 * The structure of a database table, as DatabaseAction holds it.
 */
public class TableStructure {
}
