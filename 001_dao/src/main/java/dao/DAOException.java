package dao;

/**
 * The one checked exception of the DAO layer.
 */
public class DAOException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAOException() {
    }

    public DAOException(String message) {
        super(message);
    }
}
