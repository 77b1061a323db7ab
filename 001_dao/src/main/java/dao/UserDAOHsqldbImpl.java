/*
 * Stores and reads user accounts, their storage and bandwidth quotas and usage counters, the
 * country list and password reset requests through JDBC. Each public method takes a connection
 * from getConnection, prepares one SQL string, binds parameters by position and closes both in a
 * try-with-resources block. Any SQLException is rethrown as a DAOException carrying only its
 * message. The methods share no mutable state beyond the SQL constants, so they need no call
 * order. The lockout counters read by getUser(String) are written by resetLoginError, and reset
 * rows added by insertPasswordResetRequest are checked by passwordResetCodeValid and removed by
 * deleteExpiredPasswordResetRequests after they expire.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import model.Country;
import model.User;

import util.Util;
import util.WebUtil;

/**
 * Inherits getConnection and the log used by searchUsers from BaseDAO; every query below is a
 * parameterized PreparedStatement, so caller strings are bound as values and never spliced into
 * SQL text.
 */
public class UserDAOHsqldbImpl extends BaseDAO implements UserDAO {

  /**
   * Has no WHERE clause, so it returns rows of every status; the password and code columns are not
   * selected.
   */
  private static final String GET_ALL_USERS_SQL =
    "SELECT id, status, email, user_name, first_name, last_name, phone, fax," +
    "address1, address2, city, state, country, zip_code, disk_usage, " +
    "maximum_storage, maximum_storage_label, creation_date, " +
    "up_bandwidth_used, maximum_up_bandwidth, maximum_up_bandwidth_label, " +
    "down_bandwidth_used, maximum_down_bandwidth, maximum_down_bandwidth_label, " +
    "current_billing_date, last_file_access, last_login, last_page, " +
    "login_error, login_lock " + 
    "FROM users ";

  /**
   * Gets the logged user from the users table with specified user name or 
   * email and respective password from database: the user has to be fully 
   * activated.
   */
  private static final String GET_USER_SQL =
    "SELECT id, status, email, user_name, first_name, last_name, phone, fax," +
    "address1, address2, city, state, country, zip_code, disk_usage, " +
    "maximum_storage, maximum_storage_label, creation_date, " +
    "up_bandwidth_used, maximum_up_bandwidth, maximum_up_bandwidth_label, " +
    "down_bandwidth_used, maximum_down_bandwidth, maximum_down_bandwidth_label, " +
    "current_billing_date, last_file_access, last_login, last_page, " +
    "login_error, login_lock " + 
    "FROM users " +
    " WHERE (user_name = ? OR email = ?) AND password=? AND status = 2";

  /**
   * The same caller string is bound to both placeholders, so a row matches by user name or by
   * email. There is no password or status filter, so the lockout columns can be read before the
   * login is checked.
   */
  private static final String GET_USER_SQL2 =
    "SELECT login_error, login_lock FROM users WHERE user_name = ? OR email = ?";

  /**
   * Selects only the email column; a returned row simply proves that the address exists.
   */
  private static final String GET_USER_SQL3 =
    "SELECT email FROM users WHERE email = ?";

  /**
   * Returns the user with specified id and status = 2. The user status has to be 2.
   */
  private static final String GET_USERS_SQL =
    "SELECT id, status, email, user_name, last_file_access FROM users " + 
    "WHERE status=2 AND id=?";

  /** 
   * Search for users by using first name, last name or email criteria. 
   */
  private static final String SEARCH_USER_SQL =
    "SELECT id, status, user_name, first_name, last_name, phone, fax, last_file_access " + 
    "FROM users ";

  /**
   * Selects a constant because only the presence of a row matters to checkUniqueUsername.
   */
  private static final String GET_USER_BY_USERNAME_SQL =
    "SELECT 1 FROM users WHERE user_name = ?";

  /**
   * Like the user name check, only whether a row exists is used.
   */
  private static final String CHECK_UNIQUE_EMAIL_SQL =
    "SELECT 1 FROM users WHERE email = ?";

  /**
   * Lists 26 columns but has 25 placeholders, because creation_date is filled by the database's
   * CURRENT_TIMESTAMP. doCreateUser binds values strictly in this column order, so adding or
   * moving a column means moving its bind call to the same position.
   */
  private static final String CREATE_USER_SQL =
    "INSERT INTO users (" +
      "status, " +
      "email, " +
      "password, " +
      "first_name, " +
      "last_name, " +
      "phone, " +
      "fax, " +
      "address1, " +
      "address2, " +
      "city, " +
      "state, " +
      "country, " +
      "zip_code, " +
      "user_name, " +
      "disk_usage," +
      "maximum_storage, " +
      "maximum_storage_label, " +
      "up_bandwidth_used, " +
      "maximum_up_bandwidth, " +
      "maximum_up_bandwidth_label," +
      "down_bandwidth_used, " +
      "maximum_down_bandwidth, " +
      "maximum_down_bandwidth_label," +
      "current_billing_date, " +
      "creation_date, " +
      "code" +
    ") VALUES (" +
      "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
      "?, ?, ?,?, CURRENT_TIMESTAMP, ?" +
    ")";

  /**
   * The timestamp comes from the database clock, not the JVM clock.
   */
  private static final String UPDATE_LAST_FILE_ACCESS_SQL =
    "UPDATE users SET last_file_access = CURRENT_TIMESTAMP WHERE id = ?";

  /**
   * Adds both deltas inside one UPDATE, computing the sum in the database. A counter value fetched
   * earlier by the caller is therefore never written back over a newer one.
   */
  private static final String INCREMENT_DISK_USAGE_SQL =
    "UPDATE users SET disk_usage = disk_usage + ?, up_bandwidth_used = up_bandwidth_used + ? WHERE id = ?";

  /**
   * Same pattern as the disk and upload increment, for the download counter only.
   */
  private static final String INCREMENT_DOWN_BW_USAGE_SQL =
    "UPDATE users SET down_bandwidth_used = down_bandwidth_used + ? WHERE id = ?";

  /**
   * The label and the number are written together, but nothing here checks that they agree.
   */
  private static final String UPDATE_USER_STORAGE_SQL =
    "UPDATE users SET maximum_storage_label = ?, maximum_storage = ? WHERE id = ?";

  /**
   * Any int is stored; the reads in this class that require status 2 treat every other value as
   * not active.
   */
  private static final String UPDATE_USER_STATUS_SQL =
    "UPDATE users SET status = ? WHERE id = ?";

  /**
   * Stores the display label and the numeric upload limit in one row update.
   */
  private static final String UPDATE_MAX_UP_BW_SQL =
    "UPDATE users SET maximum_up_bandwidth_label = ?, maximum_up_bandwidth = ? WHERE id = ?";

  /**
   * Stores the display label and the numeric download limit in one row update.
   */
  private static final String UPDATE_MAX_DOWN_BW_SQL =
    "UPDATE users SET maximum_down_bandwidth_label = ?, maximum_down_bandwidth = ? WHERE id = ?";

  /**
   * Setting a new billing date also zeroes both bandwidth counters in the same statement;
   * disk_usage is left unchanged.
   */
  private static final String UPDATE_BILLING_DATE_SQL =
    "UPDATE users SET current_billing_date = ? , up_bandwidth_used = 0, down_bandwidth_used = 0 WHERE id = ?";

  /**
   * Password update keyed by numeric id; the value is stored exactly as the caller passes it.
   */
  private static final String UPDATE_PASSWORD_SQL =
    "UPDATE users SET password = ? WHERE id = ?";

  /**
   * Password update keyed only by user_name, unlike the lockout queries, which also accept an
   * email.
   */
  private static final String UPDATE_PASSWORD_SQL2 =
    "UPDATE users SET password = ? WHERE user_name = ?";

  /**
   * Password update keyed by email; every row with that email is updated.
   */
  private static final String UPDATE_PASSWORD_BY_EMAIL_SQL =
    "UPDATE users SET password = ? WHERE email = ?";

  /**
   * Placeholders are the ten profile columns in order, then the id. Email, user name, password,
   * status and quotas are not touched by a profile update.
   */
  private static final String UPDATE_PROFILE_SQL =
    "UPDATE users SET " +
    "first_name=?, " +
    "last_name=?, " +
    "address1=?, " +
    "address2=?, " +
    "city=?," +
    "state=?, " +
    "country=?, " +
    "zip_code=?, " +
    "phone=?, " +
    "fax=? WHERE id = ?";

  /**
   * Only a row that is still at status 1 with a matching user name and code moves to status 2. A
   * wrong code or a second call updates zero rows without raising an error.
   */
  private static final String CONFIRM_REGISTRATION_SQL =
    "UPDATE users SET status = 2 WHERE user_name=? AND code=? AND status =1";

  /**
   * Has no ORDER BY, so countries come back in whatever order the database returns them.
   */
  private static final String GET_ALL_COUNTRIES_SQL =
    "SELECT id, name FROM countries";

  /**
   * Returns a fully populated User only when the name or email, the password and status 2 all
   * match in one row. A wrong password, an unknown name and an inactive account all give the same
   * null result. If several rows match, only the first is read.
   */
  @Override
  public User getUser(final String emailUserName, final String password) 
      throws DAOException {
    // Null stays the result when no row matches.
    User user = null;
  
    // Each call opens its own connection. The ResultSet is not listed in the try block, but
    // closing the statement also closes it under JDBC rules.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_USER_SQL);) {
      
      // The identifier fills both the user_name and the email placeholders.
      pStatement.setString(1, emailUserName);
      pStatement.setString(2, emailUserName);
      pStatement.setString(3, password);
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next()) {
        user = new User();
        user.setId(resultSet.getInt("id"));
        user.setStatus(resultSet.getInt("status"));
        user.setEmail(resultSet.getString("email"));
        user.setUserName(resultSet.getString("user_name"));
        user.setFirstName(resultSet.getString("first_name"));
        user.setLastName(resultSet.getString("last_name"));
        user.setPhone(resultSet.getString("phone"));
        user.setFax(resultSet.getString("fax"));
        // The password column is not selected, so the User receives the argument that just
        // matched.
        user.setPassword(password);
        user.setAddress1(resultSet.getString("address1"));
        user.setAddress2(resultSet.getString("address2"));
        user.setCity(resultSet.getString("city"));
        user.setState(resultSet.getString("state"));
        user.setCountry(resultSet.getInt("country"));
        user.setZipCode(resultSet.getString("zip_code"));
        user.setDiskUsage(resultSet.getLong("disk_usage"));
        user.setMaximumStorage(resultSet.getLong("maximum_storage"));
        user.setMaximumStorageLabel(resultSet.getString("maximum_storage_label"));
        user.setDownBandwidthUsed(resultSet.getLong("down_bandwidth_used"));
        user.setMaximumDownBandwidth(resultSet.getLong("maximum_down_bandwidth"));
        user.setMaximumDownBandwidthLabel(resultSet.getString("maximum_down_bandwidth_label"));
        user.setUpBandwidthUsed(resultSet.getLong("up_bandwidth_used"));
        user.setMaximumUpBandwidth(resultSet.getLong("maximum_up_bandwidth"));
        user.setMaximumUpBandwidthLabel(resultSet.getString("maximum_up_bandwidth_label"));
        // Date columns are converted to java.time through Util, while last_file_access and
        // last_login are kept as SQL timestamps.
        user.setCurrentBillingDate(Util.sqlDateToLocalDate(resultSet.getDate("current_billing_date")));
        user.setLastFileAccess(resultSet.getTimestamp("last_file_access"));
        user.setCreationDate(Util.sqlTimestampToLocalDateTime(resultSet.getTimestamp("creation_date")));
        user.setLastPage(resultSet.getString("last_page"));
        user.setLastLogin(resultSet.getTimestamp("last_login"));
        user.setLoginError(resultSet.getInt("login_error"));
        user.setLoginLock(Util.sqlTimestampToLocalDateTime(resultSet.getTimestamp("login_lock")));
      }
    }
    catch(final SQLException ex) {
      // Only the message is passed on; the original exception and its SQL state are not attached
      // to the DAOException.
      throw new DAOException(ex.getMessage());
    }
    return user;
  }

  /**
   * Check the number of failed login attempts for the user. Returns the User
   * object with only failed login attempts and time.
   */
  @Override
  public User getUser(String emailUserName) throws DAOException {
    // Returns null when no row matches. Otherwise the User has only loginError and loginLock set,
    // and every other field keeps its default, so it must not be used as a full account.
    User user = null;
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_USER_SQL2);) {
      pStatement.setString(1, emailUserName);
      pStatement.setString(2, emailUserName);
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next()) {
        user = new User();
        user.setLoginError(resultSet.getInt("login_error"));
        user.setLoginLock(Util.sqlTimestampToLocalDateTime(resultSet.getTimestamp("login_lock")));
      }
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return user;
  }

  @Override
  public User getUserByEmail(String email) throws DAOException {
    // Works as an existence check: it returns null when the email is absent, or a User whose only
    // populated field is the email.
    User user = null;
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_USER_SQL3);) {
      pStatement.setString(1, email);
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next()) {
        user = new User();
        user.setEmail(resultSet.getString("email"));
      }
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return user;
  }

  /**
   * Reuses one prepared statement for every id. Ids with no row, or with a status other than 2,
   * are skipped silently, so the result can be shorter than the input. It follows input order and
   * repeats a user for a duplicate id. An empty input list still opens a connection and returns an
   * empty list.
   */
  @Override
  public List<User> getUsers(final List<Long> inviteeIds) 
      throws DAOException {
    final List<User> users = new ArrayList<User>();
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_USERS_SQL);) {
      for (final Long inviteeId : inviteeIds) {
        pStatement.setLong(1, inviteeId);
        // Running the statement again closes the previous ResultSet under JDBC rules, so each
        // result is read fully before the next id is bound.
        final ResultSet resultSet = pStatement.executeQuery();
        if (resultSet.next()) {
          final User user = new User();
          user.setId(resultSet.getInt("id"));
          user.setStatus(resultSet.getInt("status"));
          user.setLastFileAccess(resultSet.getTimestamp("last_file_access"));
          user.setEmail(resultSet.getString("email"));
          user.setUserName(resultSet.getString("user_name"));
          users.add(user);
        }
      }
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return users;
  }

  @Override
  public List<User> getUsers() throws DAOException {
    // Returns every row in database order. last_page and last_login are selected but not copied
    // into the User objects.
    final List<User> users = new ArrayList<User>();
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_ALL_USERS_SQL)) {
      ResultSet resultSet = pStatement.executeQuery();
      while (resultSet.next()) {
        final User user = new User();
        user.setId(resultSet.getInt("id"));
        user.setStatus(resultSet.getInt("status"));
        user.setEmail(resultSet.getString("email"));
        user.setPhone(resultSet.getString("phone"));
        user.setFax(resultSet.getString("fax"));
        user.setUserName(resultSet.getString("user_name"));
        user.setFirstName(resultSet.getString("first_name"));
        user.setLastName(resultSet.getString("last_name"));
        user.setAddress1(resultSet.getString("address1"));
        user.setAddress2(resultSet.getString("address2"));
        user.setCity(resultSet.getString("city"));
        user.setState(resultSet.getString("state"));
        user.setCountry(resultSet.getInt("country"));
        user.setZipCode(resultSet.getString("zip_code"));
        user.setDiskUsage(resultSet.getLong("disk_usage"));
        user.setMaximumStorage(resultSet.getLong("maximum_storage"));
        user.setMaximumStorageLabel(resultSet.getString("maximum_storage_label"));
        user.setDownBandwidthUsed(resultSet.getLong("down_bandwidth_used"));
        user.setMaximumDownBandwidth(resultSet.getLong("maximum_down_bandwidth"));
        user.setMaximumDownBandwidthLabel(resultSet.getString("maximum_down_bandwidth_label"));
        user.setUpBandwidthUsed(resultSet.getLong("up_bandwidth_used"));
        user.setMaximumUpBandwidth(resultSet.getLong("maximum_up_bandwidth"));
        user.setMaximumUpBandwidthLabel(resultSet.getString("maximum_up_bandwidth_label"));
        user.setCurrentBillingDate(Util.sqlDateToLocalDate(resultSet.getDate("current_billing_date")));
        user.setLastFileAccess(resultSet.getTimestamp("last_file_access"));
        user.setCreationDate(Util.sqlTimestampToLocalDateTime(resultSet.getTimestamp("creation_date")));
        user.setLoginError(resultSet.getInt("login_error"));
        user.setLoginLock(Util.sqlTimestampToLocalDateTime(resultSet.getTimestamp("login_lock")));
        users.add(user);
      }
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return users;
  }

  @Override
  public List<User> searchUsers(final String firstName, 
                                final String lastName, 
                                final String email) 
      throws DAOException {
    // Returns a new mutable list that is empty when nothing matches or no criterion is given.
    final List<User> userList = new ArrayList<User>();
    
    // When all three arguments are blank after trimming, the method returns before building SQL or
    // opening a connection.
    if (firstName.trim().length() == 0 
        && lastName.trim().length() == 0 && email.trim().length() == 0) 
      return userList;
    
    // The WHERE clause is built from fixed fragments, and user values go only into params, so the
    // SQL text never contains caller data.
    final StringBuilder sb = new StringBuilder(200);
    // values bound to the placeholders of the query, in order
    final List<String> params = new ArrayList<String>();
    // SEARCH_USER_SQL ends with a space, which keeps the appended WHERE separate from the table
    // name.
    sb.append(SEARCH_USER_SQL);
    
    if (!Util.isEmpty(firstName) || !Util.isEmpty(lastName) || !Util.isEmpty(email)) {
      // Each criterion below appends a clause ending in AND. The last AND is then cut off, so the
      // clauses need no special handling for first or last position.
      sb.append("WHERE status = 2 AND ");
      
      if (!Util.isEmpty(firstName)) {
        sb.append("first_name LIKE ? AND");
        // Wrapping the value in percent signs makes LIKE match it anywhere in the name; the email,
        // by contrast, must match exactly.
        params.add("%" + firstName + "%");
      }
      if (!Util.isEmpty(lastName)) {
        sb.append(" last_name LIKE ? AND");
        params.add("%" + lastName + "%");
      }
      if (!Util.isEmpty(email)) {
        sb.append(" email = ? AND");
        params.add(email);
      }
      // Example: first name Ann with email a@b builds first_name LIKE ? AND email = ? AND.
      // lastIndexOf finds the final AND and delete removes it, leaving params [%Ann%, a@b].
      final int i = sb.lastIndexOf("AND");
      sb.delete(i, sb.length());
    }
    // The logged text holds only placeholders, not the bound values.
    log.info(sb.toString());
    
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(sb.toString());) {
      // JDBC placeholders are numbered from 1, so list position 0 binds to placeholder 1.
      for (int index = 0; index < params.size(); index++)
        pStatement.setString(index + 1, params.get(index));
      ResultSet resultSet = pStatement.executeQuery();
      while (resultSet.next()) {
        // The email is not selected by the search query, so it stays unset on these User objects.
        final User user = new User();
        user.setId(resultSet.getInt("id"));
        user.setStatus(resultSet.getInt("status"));
        user.setLastFileAccess(resultSet.getTimestamp("last_file_access"));
        user.setUserName(resultSet.getString("user_name"));
        user.setFirstName(resultSet.getString("first_name"));
        user.setLastName(resultSet.getString("last_name"));
        user.setPhone(resultSet.getString("phone"));
        user.setFax(resultSet.getString("fax"));
        userList.add(user);
      }
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return userList;
  }

  @Override
  public boolean checkUniqueUsername(String userName)
      throws DAOException {
    // Stays true unless a row with exactly that user name exists, compared by the database's
    // string comparison.
    boolean unique = true;
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_USER_BY_USERNAME_SQL);) {
      pStatement.setString(1, userName);
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next()) {
        unique = false;
      }
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return unique;
  }

  @Override
  public boolean checkUniqueEmail(String email)
      throws DAOException {
    // Same logic as the user name check, applied to the email column.
    boolean unique = true;
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(CHECK_UNIQUE_EMAIL_SQL);) {
      pStatement.setString(1, email);
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next()) {
        unique = false;
      }
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return unique;
  }

  /** 
   * Creates user by using the specified user status. In the case of a normal 
   * user input to create an account, the user status is disabled (waits for
   * confirmation email) = 1, but in the case of being created from admin
   * interface, the user is enabled by default = 2. 
   */
  private User doCreateUser(final User user, final int userStatus) 
      throws DAOException {
    // Pre-increment makes the binds run from 1 to 25 in the order of the CREATE_USER_SQL column
    // list.
    int index = 0;  
    String email = user.getEmail();

    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(CREATE_USER_SQL, Statement.RETURN_GENERATED_KEYS);) {
      pStatement.setInt(++index, userStatus);
      pStatement.setString(++index, email);
      pStatement.setString(++index, user.getPassword());
      
      pStatement.setString(++index, user.getFirstName());
      pStatement.setString(++index, user.getLastName());
      pStatement.setString(++index, user.getPhone());
      pStatement.setString(++index, user.getFax());
      pStatement.setString(++index, user.getAddress1());
      pStatement.setString(++index, user.getAddress2());
      pStatement.setString(++index, user.getCity());
      pStatement.setString(++index, user.getState());
      pStatement.setInt(++index, user.getCountry());
      pStatement.setString(++index, user.getZipCode());
      pStatement.setString(++index, user.getUserName());
      // The usage counters start at zero whatever values the User object carries.
      pStatement.setLong(++index, 0L);  // initial disk_usage = 0
      pStatement.setLong(++index, user.getMaximumStorage());
      pStatement.setString(++index, user.getMaximumStorageLabel());
      pStatement.setLong(++index, 0L);  // initial up_bandwidth_used = 0
      pStatement.setLong(++index, user.getMaximumUpBandwidth());
      pStatement.setString(++index, user.getMaximumUpBandwidthLabel());
      pStatement.setLong(++index, 0L);  // initial down_bandwidth_used = 0
      pStatement.setLong(++index, user.getMaximumDownBandwidth());
      pStatement.setString(++index, user.getMaximumDownBandwidthLabel());
      // The first billing date is one month after today on the JVM clock. For example, an account
      // created on January 31 gets the last day of February, because LocalDate.plusMonths clamps
      // to the month's length.
      pStatement.setDate(++index, java.sql.Date.valueOf(LocalDate.now().plusMonths(1)));
      pStatement.setString(++index, user.getCode());
      pStatement.execute();
      // The generated id is written into the caller's own User object, which is then returned. If
      // the driver returns no key, the id keeps its previous value.
      ResultSet resultSet = pStatement.getGeneratedKeys();
      if (resultSet.next())
        user.setId(resultSet.getLong(1));
    }
    catch (final SQLException ex) {
      // The stack trace is printed before the exception is wrapped, unlike the other methods here.
      ex.printStackTrace();
      throw new DAOException(ex.getMessage());
    }
    return user;
  }

  @Override
  public User createUser(final User user) throws DAOException {
    // Self-registration creates the account with the pending status constant from WebUtil, so it
    // is invisible to the status-2 queries until confirmRegistration runs.
    return doCreateUser(user, WebUtil.USER_STATUS_PENDING);
  }

  @Override
  public User createUserByAdmin(final User user) throws DAOException {
    // An admin-created account gets WebUtil's active status constant and skips the confirmation
    // step.
    return doCreateUser(user, WebUtil.USER_STATUS_ACTIVE);
  }

  @Override
  public void updateLastFileAccess(final long userId) 
      throws DAOException {
    // If the id matches no row, the update changes nothing and no error is raised; the same holds
    // for every id-keyed update below.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_LAST_FILE_ACCESS_SQL);) {
      pStatement.setLong(1, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void incrementDiskUsageAndUpBandwidthUsage(final long userId, 
                                                    final long increment, 
                                                    final long upBandwidth) 
      throws DAOException {
    // Both values are added as given, so a negative value lowers the counter.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(INCREMENT_DISK_USAGE_SQL);) {
      pStatement.setLong(1, increment);
      pStatement.setLong(2, upBandwidth);
      pStatement.setLong(3, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void incrementDownBandwidthUsage(final long userId, 
                                          final long increment) 
      throws DAOException {
    // Adds the download increment in the database; like the other increment, a negative value
    // lowers the counter.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(INCREMENT_DOWN_BW_USAGE_SQL);) {
      pStatement.setLong(1, increment);
      pStatement.setLong(2, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void updateUserStorage(long userId, 
                                final String maximumStorageLabel, 
                                final long maximumStorage) 
      throws DAOException {
    // Replaces the storage limit and its label without checking them against current disk usage.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_USER_STORAGE_SQL);) {
      pStatement.setString(1, maximumStorageLabel);
      pStatement.setLong(2, maximumStorage);
      pStatement.setLong(3, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  /** 
   * Disables or enables the user status.
   */
  @Override
  public void updateUserStatus(long userId, int status) 
      throws DAOException {
    // Writes the status as given; only status 2 makes a user visible to the password login,
    // getUsers by id and searchUsers.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_USER_STATUS_SQL);) {
      pStatement.setInt(1, status);
      pStatement.setLong(2, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void updateMaximumUpBandwidth(long userId, 
                                       final String maximumBandwidthLabel, 
                                       final long maximumBandwidth) 
      throws DAOException {
    // Stores the caller's upload label and limit unchanged.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_MAX_UP_BW_SQL);) {
      pStatement.setString(1, maximumBandwidthLabel);
      pStatement.setLong(2, maximumBandwidth);
      pStatement.setLong(3, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void updateMaximumDownBandwidth(long userId, 
                                         final String maximumBandwidthLabel, 
                                         final long maximumBandwidth) 
      throws DAOException {
    // Stores the caller's download label and limit unchanged.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_MAX_DOWN_BW_SQL);) {
      pStatement.setString(1, maximumBandwidthLabel);
      pStatement.setLong(2, maximumBandwidth);
      pStatement.setLong(3, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  /**
   * Reset to 0 bandwidth usage at the same time a billing date is set.
   */
  @Override
  public void updateBillingDate(long userId, final LocalDate billingDate) 
      throws DAOException {
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_BILLING_DATE_SQL);) {
      // java.sql.Date.valueOf converts the LocalDate with no time part.
      pStatement.setDate(1, java.sql.Date.valueOf(billingDate));
      pStatement.setLong(2, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void updatePassword(final long userId, final String newPassword) 
      throws DAOException {
    // Keyed by id; the update count is not read, so a missing user goes unnoticed.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_PASSWORD_SQL);) {
      pStatement.setString(1, newPassword);
      pStatement.setLong(2, userId);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void updatePassword(final String userName, final String newPassword) 
      throws DAOException {
    // Matches user_name only; an email passed here updates no row.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_PASSWORD_SQL2);) {
      pStatement.setString(1, newPassword);
      pStatement.setString(2, userName);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void updatePasswordByEmail(final String email, 
                                    final String newPassword) 
      throws DAOException {
    // Every row whose email equals the argument gets the new password.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_PASSWORD_BY_EMAIL_SQL);) {
      pStatement.setString(1, newPassword);
      pStatement.setString(2, email);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void updateProfile(final User user) 
      throws DAOException {
    // The bind order must match UPDATE_PROFILE_SQL exactly, with the id bound last to the WHERE
    // clause.
    int index = 0;
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(UPDATE_PROFILE_SQL);) {
      pStatement.setString(++index, user.getFirstName());
      pStatement.setString(++index, user.getLastName());
      pStatement.setString(++index, user.getAddress1());
      pStatement.setString(++index, user.getAddress2());
      pStatement.setString(++index, user.getCity());
      pStatement.setString(++index, user.getState());
      pStatement.setInt(++index, user.getCountry());
      pStatement.setString(++index, user.getZipCode());
      pStatement.setString(++index, user.getPhone());
      pStatement.setString(++index, user.getFax());
      pStatement.setLong(++index, user.getId());
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public void confirmRegistration(String userName, String code) 
      throws DAOException {
    // The update count is not read, so the method returns normally whether or not a pending row
    // matched the name and code.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(CONFIRM_REGISTRATION_SQL);) {
      pStatement.setString(1, userName);
      pStatement.setString(2, code);
      pStatement.execute();
    }
    catch (final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public List<Country> getAllCountries() throws DAOException {
    // 300 is only the initial capacity; the list grows if more rows come back.
    final List<Country> countries = new ArrayList<Country>(300);
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_ALL_COUNTRIES_SQL);) {
      ResultSet resultSet = pStatement.executeQuery();
      while (resultSet.next()) {
        final int id = resultSet.getInt("id");
        final String name = resultSet.getString("name");
        final Country country = new Country(id, name);
        countries.add(country);
      }
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return countries;
  }

  /**
   * Reads the stored password column for a given email.
   */
  private String GET_PASSWORD_SQL =
    "SELECT password FROM users WHERE email = ?";

  /**
   * Retrieves password from database using email address as for lookup. 
   */
  @Override
  public String getPassword(final String email) throws DAOException {
    // Stays null when no row has the email. If several rows match, the first one returned wins.
    String password = null;
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(GET_PASSWORD_SQL);) {
      pStatement.setString(1, email);
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next())
        password = resultSet.getString("password");
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return password;
  }

  /**
   * Stores a free-form page string, which the full getUser later reads back as lastPage.
   */
  private static final String SET_LAST_PAGE_SQL =
    "UPDATE users SET last_page = ? WHERE id = ?";

  /**
   * Stores the last visited page of the user.
   */
  @Override
  public void setLastPage(final long userId, final String lastPage) 
      throws DAOException {
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(SET_LAST_PAGE_SQL);) {
      // The page string is stored without checks.
      pStatement.setString(1, lastPage);
      pStatement.setLong(2, userId);
      pStatement.execute();
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  /**
   * Matches user_name or email with one value, like GET_USER_SQL2, so the same login identifier
   * reads and writes the same row.
   */
  private static final String RESET_LOGIN_LOCK_SQL =
    "UPDATE users SET login_error = ?, login_lock = ? WHERE user_name = ? OR email = ?";

  /**
   * Sets the number of failed login attempts and the login lock time
   * (none when lock is null).
   */
  @Override
  public void resetLoginError(String emailUserName, int count, LocalDateTime lock) 
      throws DAOException {
    // Example: count 0 with a null lock clears the failure count and the lock, while count 3 with
    // a lock time stores both values as given.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(RESET_LOGIN_LOCK_SQL);) {
      pStatement.setInt(1, count);
      // Timestamp.valueOf throws on null, so a null lock is bound explicitly as SQL NULL, which
      // removes any stored lock.
      if (lock == null)
        pStatement.setTimestamp(2, null);
      else
        pStatement.setTimestamp(2, java.sql.Timestamp.valueOf(lock));

      pStatement.setString(3, emailUserName);
      pStatement.setString(4, emailUserName);

      pStatement.execute();
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  private static final String INSERT_PASSWORD_RESET_REQUEST_SQL =
    "INSERT INTO password_reset_requests (email, code, expiry) VALUES (?, ?, ?)";

  /**
   * Adds a password reset request when user requested a password reset.
   */
  @Override
  public void insertPasswordResetRequest(String email, String code, LocalDateTime expiry)
      throws DAOException {
    // Each call adds a new row; earlier requests for the same email stay until they expire and are
    // deleted.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(INSERT_PASSWORD_RESET_REQUEST_SQL);) {
      pStatement.setString(1, email);
      pStatement.setString(2, code);
      // The expiry is chosen by the caller and stored as a local-time timestamp.
      pStatement.setTimestamp(3, java.sql.Timestamp.valueOf(expiry));
      pStatement.execute();
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  private static final String PASSWORD_RESET_CODE_VALID_SQL =
    "SELECT email FROM password_reset_requests WHERE email = ? AND code = ? AND expiry > ?";

  /**
   * Allows validation of a reset password code sent to user's email account,
   * by comparing with the exact code, and making sure that the code has not 
   * expired.
   */
  @Override
  public boolean passwordResetCodeValid(String email, String code, LocalDateTime timestamp)
      throws DAOException {
    // Returns true if any row pairs this email and code with an expiry strictly later than the
    // given time. Example: a code with expiry 10:30 is valid at 10:29 and rejected at 10:30.
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(PASSWORD_RESET_CODE_VALID_SQL);) {
      pStatement.setString(1, email);
      pStatement.setString(2, code);
      // The comparison time comes from the caller, not the database clock.
      pStatement.setTimestamp(3, java.sql.Timestamp.valueOf(timestamp));
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next())
        return true;
      else
        return false;
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }

  }

  @Override
  public void deleteExpiredPasswordResetRequests() throws DAOException {
    // Removes rows whose expiry is strictly before now on the JVM clock. A row expiring exactly
    // now survives this pass, but passwordResetCodeValid already rejects it at that moment.
    final String sql = "DELETE FROM password_reset_requests WHERE expiry < ?";
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(sql);) {
      pStatement.setTimestamp(1, java.sql.Timestamp.valueOf(LocalDateTime.now()));
      pStatement.execute();
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
  }

  @Override
  public int getUserCount() throws DAOException {
    int userCount = 0;
    // COUNT always returns one row, so the result counts users of every status and is 0 only for
    // an empty table.
    final String sql = "SELECT COUNT(0) FROM users";
    try (Connection connection = getConnection();
         PreparedStatement pStatement =
           connection.prepareStatement(sql);) {
      ResultSet resultSet = pStatement.executeQuery();
      if (resultSet.next())
        userCount = resultSet.getInt(1);
    }
    catch(final SQLException ex) {
      throw new DAOException(ex.getMessage());
    }
    return userCount;
  }

}
