package model;

/**
 * A field of a database form, as DatabaseAction holds it.
 */
public class FormField {
}
