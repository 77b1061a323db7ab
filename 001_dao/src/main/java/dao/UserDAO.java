package dao;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import model.Country;
import model.User;

/**
 * Every method declares DAOException as its only checked exception, so callers handle a single
 * failure type.
 */
public interface UserDAO {

    /**
     * This overload takes a password as well as the user name. The overload below takes only the
     * user name.
     */
    User getUser(String emailUserName, String password) throws DAOException;

    User getUser(String userName) throws DAOException;

    User getUserByEmail(String email) throws DAOException;

    /**
     * Takes a list of ids. The overload without arguments takes no filter.
     */
    List<User> getUsers(List<Long> userIds) throws DAOException;

    List<User> getUsers() throws DAOException;

    int getUserCount() throws DAOException;
    
    void updateLastFileAccess(long userId) throws DAOException;

    User createUser(User user) throws DAOException;

    User createUserByAdmin(User user) throws DAOException;

    /**
     * Checks if the email is unique
     *
     * @param email the email
     * @return true if unique, false otherwise
     * @throws DAOException if it encounters data access exception
     */
    boolean checkUniqueEmail(String email) throws DAOException;

    /**
     * checks if the user name is unique
     *
     * @param userName the user name
     *
     * @return true if the user name is unique
     * @throws DAOException if it encounters data access exception
     */
    boolean checkUniqueUsername(String userName) throws DAOException;

    /**
     * Searches users in the database. Search parameters are the first name, the
     * last name, and/or the email.
     *
     * @param firstName the first name
     * @param lastName the last name
     * @param email the email
     * @return a list containing the search result
     * @throws DAOException if exception occurs
     */
    List<User> searchUsers(String firstName, String lastName, String email) throws DAOException;
    
    /**
     * Disk usage and upload bandwidth share one call. Download bandwidth has its own method.
     */
    void incrementDiskUsageAndUpBandwidthUsage(long userId, long diskUsage, long upBandwidthUsage) throws DAOException;
    
    void incrementDownBandwidthUsage(long userId, long downBandwidthUsage) throws DAOException;
    
    /**
     * This method and the two below each take a password next to the new limit.
     */
    void updateUserStorage(long userId, String password, long storage) throws DAOException;
    
    void updateMaximumUpBandwidth(long userId, String password, long maximumUpBandwidth) throws DAOException;
    
    void updateMaximumDownBandwidth(long userId, String password, long maximumDownBandwidth) throws DAOException;
    
    void updateUserStatus(long userId, int status)throws DAOException;
    
    void updateBillingDate(long userId, LocalDate billingDate)throws DAOException;
    
    void updatePassword(long userId, String password)throws DAOException;
    
    void updatePassword(String userName, String encryptedPassword) throws DAOException;
    
    void updatePasswordByEmail(String email, String encryptedPassword) throws DAOException;
    
    void updateProfile(User user) throws DAOException;
    
    void confirmRegistration(String userName, String registrationCode) throws DAOException;
    
    List<Country> getAllCountries() throws DAOException;
    
    String getPassword(String userName) throws DAOException;
    
    void setLastPage(long userId, String lastPage) throws DAOException;
    
    void resetLoginError(String emailUserName, int authError, LocalDateTime lastAuthErrorTime) throws DAOException;

    /**
     * The expiry time comes from the caller rather than being set here.
     */
    void insertPasswordResetRequest(String email, String code, LocalDateTime expiryTime) throws DAOException;
    
    /**
     * The caller supplies the time the check is made against.
     */
    boolean passwordResetCodeValid(String email, String code, LocalDateTime nowTime) throws DAOException;
    
    void deleteExpiredPasswordResetRequests() throws DAOException;
}
