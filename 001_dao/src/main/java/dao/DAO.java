/*
 * Declares an interface with no members, so it adds no operations.
 */
package dao;

public interface DAO {

}
