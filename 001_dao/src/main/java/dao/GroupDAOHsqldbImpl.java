/*
 * Stores and reads groups and their membership rows over JDBC, implementing GroupDAO on top of
 * BaseDAO's getConnection. Every method opens its own connection, prepares one of the SQL
 * constants below, binds parameters by position, and maps either the first row or every row into
 * Group or User objects. Try-with-resources closes the result set, statement and connection, and
 * any SQLException is rethrown as a DAOException carrying only its message. Single-row lookups
 * return null when nothing matches, and list methods return an empty list. createGroup chains the
 * insert, a read-back through getGroup(String) and insertGroupMember. removeGroupMember calls
 * getGroup(long) before deleting anything.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model.Group;
import model.GroupMember;
import model.User;

import util.Util;

/**
 * The log field used in createGroup is not declared here, so it comes from BaseDAO. The class
 * keeps no per-call state, so one instance can serve any number of calls.
 */
public class GroupDAOHsqldbImpl extends BaseDAO implements GroupDAO {
	
	/**
	 * Stamps the group with the database clock rather than the JVM clock, so the timestamp does
	 * not depend on the application host's time.
	 */
	private static final String UPDATE_LAST_FILE_ACCESS_SQL = "UPDATE groups "
			+ "SET last_file_access = CURRENT_TIMESTAMP " + "WHERE id = ?";

	/**
	 * Neither status nor deleted_date is bound here, so a new row's status comes from the table
	 * and not from this class. Both timestamps start equal at CURRENT_TIMESTAMP.
	 */
	private static final String CREATE_GROUP_SQL = "INSERT INTO groups "
			+ "(name, owner_id, membership, creation_date, last_file_access, description) "
			+ "VALUES (?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?)";

	/**
	 * Does not select id, because getGroup(long) already has it and sets it from its argument.
	 */
	private static final String GET_GROUP_BY_ID_SQL = "SELECT name, status, owner_id, "
			+ "membership, creation_date, last_file_access, description "
			+ "FROM groups WHERE id = ?";

	private static final String GET_GROUP_BY_NAME_SQL = "SELECT id, status, owner_id, "
			+ "membership, creation_date, last_file_access, description "
			+ "FROM groups WHERE name = ?";
	
		/**
		 * Selects both id and name because the caller supplies neither, only the domain.
		 */
		private static final String GET_GROUP_BY_DOMAIN_SQL = "SELECT id, name, status, owner_id, "
				+ "membership, creation_date, last_file_access, description "
				+ "FROM groups WHERE domain = ?";

	/**
	 * The WHERE condition on G.id drops the null rows the LEFT JOINs could produce. Only a user
	 * who has a membership row in that group can match, and the password is compared for plain
	 * equality with the stored column.
	 */
	private static final String IS_MEMBER_SQL = "SELECT GM.user_id " 
				+ "FROM users U " 
				+ "LEFT JOIN group_members GM ON U.id = GM.user_id " 
				+ "LEFT JOIN groups G ON GM.group_id = G.id "
				+ "WHERE G.id = ? AND (U.email = ? OR U.user_name = ?) AND U.password = ?";

	/**
	 * Compares the login value only with user_name. isMember compares the same kind of value with
	 * both email and user_name.
	 */
	private static final String GET_GROUP_ID_AND_VERIFY_SQL = "SELECT S.id, S.status, S.owner_id, "
			+ "S.creation_date, S.last_file_access, S.description "
			+ "FROM users U "
			+ "LEFT JOIN group_members GM ON U.id = GM.user_id "
			+ "LEFT JOIN groups S ON GM.group_id = S.id "
			+ "WHERE S.name = ? AND U.user_name = ? AND U.password = ?";

	/**
	 * Checks membership by user id alone, with no credentials. The group is identified by name.
	 */
	private static final String GET_GROUP_ID_AND_VERIFY_SQL2 = "SELECT S.id, "
			+ "S.status, S.owner_id, S.creation_date, S.last_file_access, S.description "
			+ "FROM group_members SM "
			+ "LEFT JOIN groups S ON SM.group_id = S.id "
			+ "WHERE S.name = ? AND SM.user_id = ?";

	/**
	 * Same check as GET_GROUP_ID_AND_VERIFY_SQL2, but the group is identified by id, so name is
	 * selected instead.
	 */
	private static final String GET_GROUP_ID_AND_VERIFY_SQL3 = "SELECT S.name, "
			+ "S.status, S.owner_id, S.creation_date, S.last_file_access, S.description "
			+ "FROM group_members SM "
			+ "LEFT JOIN groups S ON SM.group_id = S.id "
			+ "WHERE S.id = ? AND SM.user_id = ?";

	/**
	 * Has no status filter, so a user's groups with status 4 (soft-deleted) are listed too.
	 * Description, creation_date and membership are not selected.
	 */
	private static final String GET_GROUPS_SQL = "SELECT SM.group_id, S.status, "
			+ "S.owner_id, S.name, S.last_file_access "
			+ "FROM group_members SM " 
			+ "LEFT JOIN groups S ON SM.group_id = S.id "
			+ "WHERE SM.user_id = ?";

	/**
	 * Returns every group whatever its status, including soft-deleted ones.
	 */
	private static final String GET_ALL_GROUPS_SQL = "SELECT S.id, S.status, "
			+ "S.owner_id, S.name, S.description, S.last_file_access "
			+ "FROM groups S";

	/**
	 * Same columns as GET_ALL_GROUPS_SQL, but keeps only rows with status 2.
	 */
	private static final String GET_ALL_ACTIVE_GROUPS_SQL = "SELECT S.id, S.status, "
			+ "S.owner_id, S.name, S.description, S.last_file_access "
			+ "FROM groups S "
			+ "WHERE S.status = 2"; // active
			
	/**
	 * The caller supplies the member status, and the database clock supplies creation_date.
	 */
	private final static String INSERT_GROUP_MEMBER_SQL = "INSERT INTO group_members "
			+ "(group_id, user_id, status, creation_date) "
			+ "VALUES (?, ?, ?, CURRENT_TIMESTAMP)";
	
	/**
	 * Used by the getGroupMembers overload that checks whether the viewer is among the returned
	 * ids.
	 */
	private final static String GET_GROUP_MEMBERS_SQL = "SELECT U.id, U.user_name, "
			+ "U.first_name, U.last_name, U.city, U.state, U.country "
			+ "FROM group_members S "
			+ "LEFT JOIN users U ON S.user_id = U.id "
			+ "WHERE S.group_id = ?"; 
	
	/**
	 * Same text as GET_GROUP_MEMBERS_SQL. It is used by the overload that performs no viewer
	 * check.
	 */
	private final static String GET_GROUP_MEMBERS_SQL2 = "SELECT U.id, U.user_name, "
			+ "U.first_name, U.last_name, U.city, U.state, U.country "
			+ "FROM group_members S "
			+ "LEFT JOIN users U ON S.user_id = U.id "
			+ "WHERE S.group_id = ?"; 
	
	// deletion is a soft delete: status 4 plus a deletion date
	private final static String DELETE_GROUP_SQL = "UPDATE groups "
			+ "SET status = 4, deleted_date = CURRENT_TIMESTAMP "
			+ "WHERE id = ? AND owner_id = ?"; 
	
	/**
	 * Same soft delete as DELETE_GROUP_SQL, but without the owner_id condition, so any group id
	 * matches.
	 */
	private final static String DELETE_GROUP_BY_ADMIN_SQL = "UPDATE groups "
			+ "SET status = 4, deleted_date = CURRENT_TIMESTAMP "
			+ "WHERE id = ?";
	
	/**
	 * Undoes the soft delete by restoring status 2 and clearing deleted_date. The owner_id
	 * condition makes a call by a non-owner update zero rows.
	 */
	private final static String REACTIVATE_GROUP_SQL = "UPDATE groups "
			+ "SET status = 2, deleted_date = NULL "
			+ "WHERE id = ? AND owner_id = ?"; 	
	
	/**
	 * Same as REACTIVATE_GROUP_SQL with no owner condition.
	 */
	private final static String REACTIVATE_GROUP_BY_ADMIN_SQL = "UPDATE groups "
			+ "SET status = 2, deleted_date = NULL "
			+ "WHERE id = ?";
	
	/**
	 * Removes the membership row outright, unlike groups, which are only marked with status 4.
	 */
	private final static String REMOVE_GROUP_MEMBER_SQL = "DELETE FROM group_members "
			+ "WHERE group_id =? AND user_id=?"; 

	/**
	 * Updates a single group's timestamp. An id that matches no row changes nothing and raises no
	 * error.
	 */
	@Override
	public void updateLastFileAccess(long groupId) throws DAOException{
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(UPDATE_LAST_FILE_ACCESS_SQL);) {				
			pStatement.setLong(1, groupId);
			// The boolean returned by execute() is ignored, so the number of rows changed is never
			// checked.
			pStatement.execute();	
			
		}catch (SQLException e) {
			// Only the SQLException message is carried into the DAOException. Every method in this
			// class converts errors the same way.
			throw new DAOException(e.getMessage());
		}
		
	}
	
	@Override
	public Group createGroup(Group group) throws DAOException {

		// Stays null if the read-back by name finds no row, even though the insert itself
		// succeeded.
		Group newGroup = null;
		try {			
			// The name is used twice, once for the insert and once for the read-back. That
			// read-back takes the first row with this name, so the name is expected to be unused
			// beforehand, which is what isGroupNameAvailable checks.
			String groupName = group.getName();
			try (Connection conn = getConnection();
					PreparedStatement pStatement = conn
							.prepareStatement(CREATE_GROUP_SQL);) {

				pStatement.setString(1, groupName);
				pStatement.setLong(2, group.getOwnerId());
				// Every new group starts as members-only, whatever membership value the passed
				// Group carries.
				pStatement.setInt(3, Util.GROUP_MEMBERSHIP_MEMBERS_ONLY);
				pStatement.setString(4, group.getDescription());				
				pStatement.execute();

				// the owner becomes the first member of the new group
				newGroup = getGroup(groupName);
				// getGroup and insertGroupMember each open a connection of their own while conn is
				// still open. If the member insert throws, the group row already written stays in
				// place, but the owner has no membership row.
				if (newGroup!=null) {
					GroupMember groupMember = new GroupMember();
					groupMember.setGroupId(newGroup.getId());
					groupMember.setUserId(newGroup.getOwnerId());
					// The owner's membership row gets the owner status. This row is what makes the
					// owner pass the group-member queries, such as GET_GROUPS_SQL and the verify
					// queries.
					groupMember.setStatus(Util.GROUP_MEMBER_STATUS_OWNER);
					log.info("insert group member on creating group");
					insertGroupMember(groupMember);
				}else{
					log.info("newGroup null");
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		// Returns the read-back object, not the argument, so its id, membership and timestamps are
		// the values stored by the database.
		return newGroup;
	}

	/**
	 * Returns null when no row has this id. It does not filter on status, so soft-deleted groups
	 * are returned too.
	 */
	@Override
	public Group getGroup(long id) throws DAOException {
		Group group = null;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_BY_ID_SQL);) {

			pStatement.setLong(1, id);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				// Reads at most one row. The id lookup is expected to match at most one group.
				if (resultSet.next()) {
					group = new Group();
					group.setId(id);
					group.setMembership(resultSet.getInt("membership"));
					group.setName(resultSet.getString("name"));
					group.setStatus(resultSet.getInt("status"));
					group.setCreated(resultSet.getTimestamp("creation_date"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setLastFileAccess(resultSet.getTimestamp("last_file_access"));
					group.setDescription(resultSet.getString("description"));
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		return group;
	}

	/**
	 * Looks the name up with the same query as isGroupNameAvailable and returns null if it is
	 * absent. createGroup depends on this method to learn the generated id.
	 */
	@Override
	public Group getGroup(String name) throws DAOException {
		Group group = null;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_BY_NAME_SQL);) {

			pStatement.setString(1, name);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				if (resultSet.next()) {
					group = new Group();
					group.setName(name);
					group.setId(resultSet.getLong("id"));
					group.setStatus(resultSet.getInt("status"));
					group.setMembership(resultSet.getInt("membership"));
					group.setCreated(resultSet.getTimestamp("creation_date"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));
					group.setDescription(resultSet.getString("description"));
				}
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		return group;
	}
	
	/**
	 * Only the first matching row is mapped if several groups share a domain. The domain itself is
	 * not copied onto the Group.
	 */
	@Override
	public Group getGroupByDomain(String domain) throws DAOException {
		Group group = null;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_BY_DOMAIN_SQL);) {

			pStatement.setString(1, domain);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				if (resultSet.next()) {
					group = new Group();
					group.setId(resultSet.getLong("id"));
					group.setName(resultSet.getString("name"));
					group.setStatus(resultSet.getInt("status"));
					group.setMembership(resultSet.getInt("membership"));
					group.setCreated(resultSet.getTimestamp("creation_date"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));
					group.setDescription(resultSet.getString("description"));
				}
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		return group;
	}

	/**
	 * Determines if group name is available. group names are case sensitive.
	 * @param name
	 * @return
	 * @throws DAOException
	 */
	@Override
	public boolean isGroupNameAvailable(String name) throws DAOException {
		// Starts as true, and any single matching row flips it to false. For example, if "team"
		// already exists, the call returns false.
		boolean available = true;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_BY_NAME_SQL);) {
			pStatement.setString(1, name);			
			try (ResultSet resultSet = pStatement.executeQuery();) {
				if (resultSet.next()) {
					available = false;
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return available;
	}

	/**
	 * Validates if user credentials correspond to a member of the group.
	 * The email parameter is matched against both e-mail and user name.
	 * @param groupId
	 * @param email
	 * @param password
	 * @return
	 * @throws DAOException
	 */
	@Override
	public boolean isMember(long groupId, String email, String password) throws DAOException {
		// Becomes true as soon as one row comes back. Any further rows are not read.
		boolean member = false;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(IS_MEMBER_SQL);) {
			
			pStatement.setLong(1,groupId);
			pStatement.setString(2,email);
			// The same value fills both the email and the user_name placeholders, so either form
			// of login identifies the user.
			pStatement.setString(3,email);
			pStatement.setString(4,password);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				if (resultSet.next()) {
					member = true;
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return member;
	}
	
	/**
	 * Verifies user credentials and returns group.
	 * 
	 * @param groupName
	 * @param email
	 * @param password
	 * @return
	 * @throws DAOException
	 */
	@Override
	public Group getGroupAndVerifyMember(String groupName, String email,
			String password) throws DAOException {
		// Returns null when the name, user name or password does not match, or when the user has
		// no membership row in the group. Membership is not selected, so that field stays at the
		// Group default.
		Group group = null;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_ID_AND_VERIFY_SQL);) {
			pStatement.setString(1, groupName);
			pStatement.setString(2, email);
			pStatement.setString(3, password);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				if (resultSet.next()) {
					group = new Group();
					group.setName(groupName);
					group.setId(resultSet.getLong("id"));
					group.setStatus(resultSet.getInt("status"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setCreated(resultSet.getTimestamp("creation_date"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));							
					group.setDescription(resultSet.getString("description"));	
				}
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return group;
	}

	/**
	 * Returns null if the user has no membership row in the named group. The name is copied from
	 * the argument.
	 */
	@Override
	public Group getGroupAndVerifyMember(String groupName, long userId)
			throws DAOException {
		Group group = null;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_ID_AND_VERIFY_SQL2);) {
			pStatement.setString(1, groupName);
			pStatement.setLong(2, userId);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				if (resultSet.next()) {
					group = new Group();
					group.setName(groupName);

					group.setId(resultSet.getLong("id"));
					group.setStatus(resultSet.getInt("status"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setCreated(resultSet.getTimestamp("creation_date"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));
					group.setDescription(resultSet.getString("description"));
				}
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		return group;
	}

	/**
	 * Returns null unless a membership row links this user and this group. The id is copied from
	 * the argument.
	 */
	@Override
	public Group getGroupAndVerifyMember(long groupId, long userId)
			throws DAOException {
		Group group = null;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_ID_AND_VERIFY_SQL3);) {
			pStatement.setLong(1, groupId);
			pStatement.setLong(2, userId);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				if (resultSet.next()) {
					group = new Group();
					group.setId(groupId);
					group.setName(resultSet.getString("name"));
					group.setStatus(resultSet.getInt("status"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setCreated(resultSet.getTimestamp("creation_date"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));
					group.setDescription(resultSet.getString("description"));
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return group;
	}

	@Override
	public List<Group> getGroups(long userId) throws DAOException {
		// Empty when the user belongs to no group. Only id, owner, status, name and last access
		// are filled in.
		List<Group> groups = new ArrayList<Group>();
		Group group;
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUPS_SQL);) {
			pStatement.setLong(1, userId);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				while (resultSet.next()) {
					group = new Group();
					group.setId(resultSet.getLong("group_id"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setStatus(resultSet.getInt("status"));
					group.setName(resultSet.getString("name"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));
					groups.add(group);
				}
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return groups;
	}

	/**
	 * Lists groups of every status. creation_date and membership are not read, so those fields
	 * stay at their defaults.
	 */
	@Override
	public List<Group> getAllGroups() throws DAOException {
		List<Group> groups = new ArrayList<Group>();
		Group group;		
		try (Connection conn = getConnection();
			PreparedStatement pStatement = conn.prepareStatement(GET_ALL_GROUPS_SQL);) {
			try (ResultSet resultSet = pStatement.executeQuery();) {
				while (resultSet.next()) {
					group = new Group();
					group.setId(resultSet.getLong("id"));
					group.setStatus(resultSet.getInt("status"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setName(resultSet.getString("name"));
					group.setDescription(resultSet.getString("description"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));
					groups.add(group);
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return groups;
	}
	
	/**
	 * Maps rows the same way as getAllGroups, but only groups with status 2 come back.
	 */
	@Override
	public List<Group> getAllActiveGroups() throws DAOException {
		List<Group> groups = new ArrayList<Group>();
		Group group;		
		try (Connection conn = getConnection();
			PreparedStatement pStatement = conn.prepareStatement(GET_ALL_ACTIVE_GROUPS_SQL);) {
			try (ResultSet resultSet = pStatement.executeQuery();) {
				while (resultSet.next()) {
					group = new Group();
					group.setId(resultSet.getLong("id"));
					group.setStatus(resultSet.getInt("status"));
					group.setOwnerId(resultSet.getLong("owner_id"));
					group.setName(resultSet.getString("name"));
					group.setDescription(resultSet.getString("description"));
					group.setLastFileAccess(resultSet.getTimestamp(
							"last_file_access"));
					groups.add(group);
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}

		return groups;
	}
	
	/**
	 * Performs a plain insert with no check in this method for an existing row for the same group
	 * and user. Any constraint violation surfaces as a DAOException.
	 */
	@Override
	public void insertGroupMember(GroupMember groupMember)
			throws DAOException {
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(INSERT_GROUP_MEMBER_SQL);) {				
			pStatement.setLong(1, groupMember.getGroupId());
			pStatement.setLong(2, groupMember.getUserId());
			pStatement.setInt(3, groupMember.getStatus());
			pStatement.execute();	
			
		}catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}		
	}
	
	@Override
	public List<User> getGroupMembers(long groupId, long userId) throws DAOException{
		List<User> members = new ArrayList<User>();
		
		User user;
		// Becomes true only if the viewer's id appears among the returned member ids. The check
		// happens after every row has been read.
		boolean isMember = false; // member of group?
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_MEMBERS_SQL);) {
			pStatement.setLong(1, groupId);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				while (resultSet.next()) {
					user = new User();					
					// If a membership row has no matching user, the LEFT JOIN yields NULL columns
					// and getLong maps the NULL id to 0.
					long uId = resultSet.getLong("id");
					// For example, if a group has members 5 and 7, viewer 7 gets both users back.
					// Viewer 9 gets a DAOException instead, and for a group with no members the
					// call always throws.
					if (userId==uId){
						isMember = true;
					}
					 
					user.setId(uId);
					user.setUserName(resultSet.getString("user_name"));				
					user.setFirstName(resultSet.getString("first_name"));
					user.setLastName(resultSet.getString("last_name"));
					user.setCity(resultSet.getString("city"));
					user.setState(resultSet.getString("state"));
						
					// The whole list is built before the permission check, so a non-member costs a
					// full query before being refused.
					members.add(user);
				}
			}

		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		// If person viewing member list is not a member, throw exception.
		if (!isMember){
			throw new DAOException("User not allowed to view member list");
		}
		return members;
	}
	
	/**
	 * Same mapping as the other overload, but with no viewer check. An unknown or empty group
	 * yields an empty list.
	 */
	@Override
	public List<User> getGroupMembers(long groupId) throws DAOException{
		List<User> members = new ArrayList<User>();
		User user;		
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(GET_GROUP_MEMBERS_SQL2);) {
			pStatement.setLong(1, groupId);
			try (ResultSet resultSet = pStatement.executeQuery();) {
				while (resultSet.next()) {
					user = new User();
					user.setId(resultSet.getLong("id"));
					user.setUserName(resultSet.getString("user_name"));
					user.setFirstName(resultSet.getString("first_name"));
					user.setLastName(resultSet.getString("last_name"));
					user.setCity(resultSet.getString("city"));
					user.setState(resultSet.getString("state"));
					members.add(user);
				}
			}
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		return members;
	}
	
	/**
	 * Soft-deletes the group only when ownerId is its owner. Otherwise zero rows change and no
	 * error is raised. Membership rows are left untouched.
	 */
	@Override
	public void deleteGroup(long groupId, long ownerId) throws DAOException{		
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(DELETE_GROUP_SQL);) {
			pStatement.setLong(1, groupId);
			pStatement.setLong(2, ownerId);
			pStatement.execute();
		}catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}	
		
	}
	
	/**
	 * Soft-deletes by id alone. Calling it on a group already at status 4 resets deleted_date to
	 * the current time.
	 */
	@Override
	public void deleteGroupByAdmin(long groupId) throws DAOException{		
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(DELETE_GROUP_BY_ADMIN_SQL);) {
			pStatement.setLong(1, groupId);
			pStatement.execute();
		}catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}	
		
	}
	
	/**
	 * Reactivates a group that was previously inactivated.
	 * 
	 * @param groupId
	 * @param ownerId
	 * @throws DAOException 
	 * 
	 */
	@Override
	public void reactivateGroup(long groupId, long ownerId) throws DAOException{		
		// Restores status 2 only when ownerId is the group's owner. A mismatch changes nothing and
		// is silent.
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(REACTIVATE_GROUP_SQL);) {
			pStatement.setLong(1, groupId);
			pStatement.setLong(2, ownerId);
			pStatement.execute();
		}catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}	
		
	}
	
	/**
	 * Reactivate group by admin.
	 * @param groupId
	 * @throws DAOException
	 */
	@Override
	public void reactivateGroupByAdmin(long groupId) throws DAOException{		
		// Reactivates by id alone, with no owner condition.
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(REACTIVATE_GROUP_BY_ADMIN_SQL);) {
			pStatement.setLong(1, groupId);
			pStatement.execute();
		}catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}	
		
	}
	
	/**
	 * Runs on two connections: first the group lookup, then the delete. For example, if group 1
	 * has owner 3, removing user 3 throws "Cannot remove group owner". Removing user 8 deletes 8's
	 * membership row, and if 8 is not a member the delete matches nothing and no error is raised.
	 */
	@Override
	public void removeGroupMember(long groupId, long userId) throws DAOException{		
		// getGroup(long) ignores status, so members can still be removed from a soft-deleted
		// group.
		Group group = getGroup(groupId);
		if (group == null){
			throw new DAOException("Group not found");
		}
		if (group.getOwnerId()==userId){
			throw new DAOException("Cannot remove group owner");			
		}
		
		try (Connection conn = getConnection();
				PreparedStatement pStatement = conn
						.prepareStatement(REMOVE_GROUP_MEMBER_SQL);) {
			pStatement.setLong(1, groupId);
			pStatement.setLong(2, userId);
			pStatement.execute();
		}catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}		
	}	
}
