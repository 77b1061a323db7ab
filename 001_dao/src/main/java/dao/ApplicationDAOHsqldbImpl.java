/*
 * Reads and writes applications and the user and group links that grant them, each link carrying
 * an optional expiry date. Every method opens its own connection from BaseDAO's getConnection,
 * runs its statements and turns any SQLException into a DAOException. getApplications resolves
 * what a user may use now by merging direct grants with grants held through group membership and
 * then loading those applications in display order. The select methods work as an upsert: they
 * look the link up and then either update its expiry date or insert it. createApplication is the
 * one method that asks for getConnection(false) and commits by itself.
 */
package dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import model.Application;
import model.GroupApplication;
import model.UserApplication;

public class ApplicationDAOHsqldbImpl extends BaseDAO implements ApplicationDAO {

	
	/**
	 * getApplications also uses this query as the prefix of the text it builds and appends its own
	 * WHERE clause, so this query must not gain a WHERE clause of its own.
	 */
	private static final String GET_ALL_APPS_SQL = "SELECT id, name, label, uri, display_order, description "
			+ "FROM applications";
	
	/**
	 * Parameters 1 and 3 take the user id and parameters 2 and 4 take the cut-off date. A grant
	 * counts while its expiry_date is null or later than that date. UNION returns an application
	 * once even when the user holds it both directly and through a group.
	 */
	private static final String GET_APPS_SQL = "SELECT application_id FROM user_applications WHERE user_id = ? "
			+ "AND (expiry_date IS NULL OR expiry_date > ?) UNION SELECT SA.application_id FROM group_members SM "
			+ "LEFT JOIN group_applications SA ON SM.group_id = SA.group_id WHERE SM.user_id = ? "
			+ "AND (SA.expiry_date IS NULL OR SA.expiry_date > ?)";

	/**
	 * No id is bound here; createApplication reads the id back after the insert.
	 */
	private static final String CREATE_APPLICATION_SQL = "INSERT INTO applications (name, label, uri, display_order, description) "
			+ "VALUES (?, ?, ?, ?, ?)";

	private static final String GET_USER_APPS_SQL = "SELECT application_id, expiry_date FROM user_applications "
			+ "WHERE user_id = ?";

	private static final String GET_GROUP_APPS_SQL = "SELECT application_id, expiry_date FROM group_applications "
			+ "WHERE group_id = ?";

	private static final String DELETE_APPLICATION_SQL = "DELETE FROM applications WHERE id = ?";

	/**
	 * status is selected, but selectUserApplication only checks whether a row exists.
	 */
	private static final String GET_USER_APPLICATION_SQL = "SELECT user_id, application_id, "
			+ "status, expiry_date FROM user_applications WHERE user_id = ? AND application_id = ?";

	private static final String UPDATE_USER_APPLICATION_SQL = "UPDATE user_applications SET expiry_date = ? "
			+ "WHERE user_id = ? AND application_id = ?";

	/**
	 * creation_date is filled in by the database with CURRENT_TIMESTAMP, not by a bound parameter.
	 */
	private static final String INSERT_USER_APPLICATION_SQL = "INSERT INTO user_applications "
			+ "(user_id, application_id, expiry_date, creation_date) VALUES (?, ?, ?, CURRENT_TIMESTAMP)";

	/**
	 * As with the user lookup, selectGroupApplication only checks whether this query returns a
	 * row.
	 */
	private static final String GET_GROUP_APPLICATION_SQL = "SELECT group_id, application_id, "
			+ "status, expiry_date FROM group_applications WHERE group_id = ? AND application_id = ?";

	private static final String UPDATE_GROUP_APPLICATION_SQL = "UPDATE group_applications SET expiry_date = ? "
			+ "WHERE group_id = ? AND application_id = ?";

	private static final String INSERT_GROUP_APPLICATION_SQL = "INSERT INTO group_applications "
			+ "(group_id, application_id, expiry_date, creation_date) VALUES (?, ?, ?, CURRENT_TIMESTAMP)";

	private static final String DESELECT_USER_APPLICATION_SQL = "DELETE FROM user_applications "
			+ "WHERE user_id = ? AND application_id = ?";

	private static final String DESELECT_GROUP_APPLICATION_SQL = "DELETE FROM group_applications "
			+ "WHERE group_id = ? AND application_id = ?";

	/**
	 * checkApplicationName treats any returned row as the name already being taken.
	 */
	private static final String CHECK_APP_NAME_SQL = "SELECT name FROM applications WHERE name=?";
	
	
	/**
	 * Returns every row in the order the database gives, because there is no ORDER BY. An empty
	 * table gives an empty list. On failure the stack trace is printed and a DAOException without
	 * a message is thrown.
	 */
	@Override
	public List<Application> getAllApplications() throws DAOException {

		List<Application> apps = new ArrayList<>();

		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(GET_ALL_APPS_SQL)) {

				ResultSet result = stmt.executeQuery();

				while (result.next()) {

					Application app = new Application();
					app.setId(result.getInt("id"));
					app.setName(result.getString("name"));
					app.setLabel(result.getString("label"));
					app.setUri(result.getString("uri"));
					app.setDisplayOrder(result.getInt("display_order"));
					app.setDescription(result.getString("description"));

					apps.add(app);
				}				
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DAOException();
		}

		return apps;
	}

	@Override
	public List<Application> getApplications(long userId) throws DAOException {
		// The date is computed once so that both halves of the union compare against the same day.
		// Because the comparison is strict, a grant whose expiry date equals today no longer
		// counts.
		Date today = Date.valueOf(LocalDate.now());

		// The work has two steps: collect the granted ids with one query, then load the matching
		// applications with a second.
		List<Integer> appIds = new ArrayList<>();
		List<Application> apps = new ArrayList<>();

		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(GET_APPS_SQL)) {
				stmt.setLong(1, userId);
				stmt.setDate(2, today);
				stmt.setLong(3, userId);
				stmt.setDate(4, today);

				ResultSet result = stmt.executeQuery();

				while (result.next()) {
					appIds.add(result.getInt(1));
				}
			}

			int size = appIds.size();

			// With no granted ids the second query is skipped and an empty list is returned,
			// instead of sending a WHERE clause with nothing after it.
			if (size > 0) {

				StringBuilder sb = new StringBuilder(200).append(GET_ALL_APPS_SQL).append(" WHERE");

				// For example, ids 3 and 7 produce "... WHERE id = 3 OR id = 7 ORDER BY
				// display_order". The OR is placed only between terms.
				for (int i = 0; i < size; i++) {

					sb.append(" id = " + appIds.get(i));
					if (i < size - 1)
						sb.append(" OR");
				}

				sb.append(" ORDER BY display_order");

				try (PreparedStatement stmt2 = con.prepareStatement(sb.toString())) {

					ResultSet result2 = stmt2.executeQuery();

					while (result2.next()) {

						Application app = new Application();
						app.setId(result2.getInt("id"));
						app.setName(result2.getString("name"));
						app.setLabel(result2.getString("label"));
						app.setUri(result2.getString("uri"));
						// display_order only sorts the rows here and is not set on the returned
						// objects, unlike in getAllApplications.
						app.setDescription(result2.getString("description"));

						apps.add(app);
					}
				} catch (SQLException e) {
					e.printStackTrace();
					throw new DAOException(e.getMessage());
				}
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return apps;
	}


	@Override
	public Application createApplication(Application application) throws DAOException {
		
		
		// The commit below covers both the insert and the id lookup. If either statement throws,
		// the commit is never reached.
		try (Connection con = getConnection(false)) {
			try (PreparedStatement stmt = con.prepareStatement(CREATE_APPLICATION_SQL)) {
				stmt.setString(1, application.getName());
				stmt.setString(2, application.getLabel());
				stmt.setString(3, application.getUri());
				stmt.setInt(4, application.getDisplayOrder());
				stmt.setString(5, application.getDescription());

				stmt.execute();
				
				// The new row's id is read back as the largest id in the table. If no row comes
				// back, the application keeps the id it came in with; if the query fails, the
				// insert is not committed.
				String qstring = "SELECT MAX(id) FROM Applications";
				
				try (PreparedStatement stmt2 = con.prepareStatement(qstring)){
					
					ResultSet id = stmt2.executeQuery();
					
					if(id.next()) {
					int maxid = id.getInt(1);
					application.setId(maxid);

				}
			} catch(SQLException e) {
				throw new DAOException(e.getMessage());
			}

				con.commit();
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		
		
		// Returns the same object that was passed in, with its id replaced when the lookup
		// returned a row.
		return application;

	}

	@Override
	public List<UserApplication> getUserApplications(long userId) throws DAOException {

		// Includes every link for the user, expired ones too. A link with no expiry date gets a
		// null expiry date from getDate.
		List<UserApplication> userApps = new ArrayList<>();

		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(GET_USER_APPS_SQL)) {
				stmt.setLong(1, userId);
				ResultSet result = stmt.executeQuery();

				while (result.next()) {
					UserApplication userApp = new UserApplication();
					userApp.setUserId(userId);
					userApp.setApplicationId(result.getInt("application_id"));
					userApp.setExpiryDate(result.getDate("expiry_date"));

					userApps.add(userApp);
				}

			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new DAOException(e.getMessage());
		}
		return userApps;

	}

	@Override
	public List<GroupApplication> getGroupApplications(long groupId) throws DAOException {

		// Returns every link for the group whatever its expiry date, with the same null handling
		// as getUserApplications.
		List<GroupApplication> groupApps = new ArrayList<>();

		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(GET_GROUP_APPS_SQL)) {
				stmt.setLong(1, groupId);
				
				ResultSet resultSet = stmt.executeQuery();

				while (resultSet.next()) {
					GroupApplication groupApp = new GroupApplication();
					groupApp.setGroupId(groupId);
					groupApp.setApplicationId(resultSet.getInt("application_id"));
					groupApp.setExpiryDate(resultSet.getDate("expiry_date"));

					groupApps.add(groupApp);
				}

			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return groupApps;

	}

	@Override
	public void updateApplication(int appId, String columnName, String columnValue) throws DAOException {

		// the column name is put into the SQL text, so only plain identifiers are accepted
		if (columnName == null || !columnName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new DAOException("Invalid column name");
		}

		// For example, columnName "label" gives "UPDATE applications SET label=? WHERE id = ?".
		// The value is always bound as a string, and an appId that matches no row changes nothing
		// and raises no error.
		StringBuilder sb = new StringBuilder().append("UPDATE applications SET ").append(columnName).append("=?")
				.append(" WHERE id = ?");
		
		String qstring = sb.toString();
		
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(qstring)) {
				stmt.setString(1, columnValue);
				stmt.setInt(2, appId);

				stmt.execute();
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

	}
	
	@Override
	public void deleteApplication(int appId) throws DAOException {
		
		// Only the applications row is deleted; the user and group link tables are not touched by
		// this method. An unknown id does nothing.
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(DELETE_APPLICATION_SQL)) {
				stmt.setInt(1, appId);
				stmt.execute();
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}

	@Override
	public void selectUserApplication(int appId, long userId, LocalDate expiryDate)
			throws DAOException{
		// The existence check and the following update or insert are separate statements on one
		// connection. A null expiryDate stores NULL, which GET_APPS_SQL treats as a grant that
		// never expires.
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(GET_USER_APPLICATION_SQL)) {
				stmt.setLong(1, userId);
				stmt.setInt(2, appId);

				ResultSet result = stmt.executeQuery();

				if (result.next()) {
					
					try (PreparedStatement stmt2 = con.prepareStatement(UPDATE_USER_APPLICATION_SQL)) {
						// The null branch avoids calling Date.valueOf with null, which would throw
						// a NullPointerException.
						if(expiryDate == null) {
							stmt2.setDate(1, null);
						} else {
							stmt2.setDate(1, Date.valueOf(expiryDate));
						}
						stmt2.setLong(2, userId);
						stmt2.setInt(3, appId);
						stmt2.execute();

						
					} catch(SQLException e) {
						e.printStackTrace();
						throw new DAOException(e.getMessage());
					}

				} else {
					
					// This runs only when no link exists yet, so a user gets at most one row per
					// application through this method.
					try (PreparedStatement stmt3 = con.prepareStatement(INSERT_USER_APPLICATION_SQL)) {
						stmt3.setLong(1, userId);
						stmt3.setInt(2, appId);
						if(expiryDate == null) {
							stmt3.setDate(3, null);
						} else {
							stmt3.setDate(3, Date.valueOf(expiryDate));
						}
						
						stmt3.execute();
						
					} catch(SQLException e) {
						e.printStackTrace();
						throw new DAOException(e.getMessage());
					}

				}

			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

	}

	@Override
	public void selectGroupApplication(int appId, long groupId, LocalDate expiryDate)
			throws DAOException {
		
		// Works the same way as selectUserApplication for groups, except that failures inside the
		// update or insert are not printed before being rethrown.
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(GET_GROUP_APPLICATION_SQL)) {
				stmt.setLong(1, groupId);
				stmt.setInt(2, appId);

				ResultSet result = stmt.executeQuery();

				if (result.next()) {
					try (PreparedStatement stmt2 = con.prepareStatement(UPDATE_GROUP_APPLICATION_SQL)) {
						if(expiryDate == null) {
							stmt2.setDate(1, null);
						} else {
							stmt2.setDate(1, Date.valueOf(expiryDate));
						}
						stmt2.setLong(2, groupId);
						stmt2.setInt(3, appId);
						stmt2.execute();

						
					} catch(SQLException e) {
						throw new DAOException(e.getMessage());
					}

				} else {
					// Inserts the group link when the lookup found none, with the same null-date
					// handling as the update branch.
					try (PreparedStatement stmt3 = con.prepareStatement(INSERT_GROUP_APPLICATION_SQL)) {
						stmt3.setLong(1, groupId);
						stmt3.setInt(2, appId);
						if(expiryDate == null) {
							stmt3.setDate(3, null);
						} else {
							stmt3.setDate(3, Date.valueOf(expiryDate));
						}

						stmt3.execute();
						
					} catch(SQLException e) {
						throw new DAOException(e.getMessage());
					}

				}

			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new DAOException(e.getMessage());
		}

	}

	@Override
	public void deselectUserApplication(int appId, long userId) throws DAOException {
		
		// Removing a link that does not exist deletes nothing and raises no error.
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(DESELECT_USER_APPLICATION_SQL)) {
				stmt.setLong(1, userId);
				stmt.setInt(2, appId);
				stmt.execute();
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

	}

	@Override
	public void deselectGroupApplication(int appId, long groupId) throws DAOException {
		
		// Deletes one group link. Any matching user_applications rows stay as they are.
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(DESELECT_GROUP_APPLICATION_SQL)) {
				stmt.setLong(1, groupId);
				stmt.setInt(2, appId);

				stmt.execute();
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}
	
	@Override
	public boolean checkApplicationName(String appName) throws DAOException {
		
		// Returns false when a row with exactly this name exists and true otherwise. For example,
		// if "mail" is stored, checkApplicationName("mail") returns false.
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(CHECK_APP_NAME_SQL)) {
				stmt.setString(1, appName);
				ResultSet result = stmt.executeQuery();
				if(result.next()) {
					return false;
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		
		return true;
	}

}
