/*
 * Declares storage operations for groups: creating them, looking them up by id, name or domain,
 * checking name availability and membership, adding and removing members, and listing groups and
 * members. It also covers deleting and reactivating groups. Membership can be checked either with
 * an email and password or with a user id.
 */
package dao;

import java.util.List;

import model.Group;
import model.GroupMember;
import model.User;

public interface GroupDAO {

    Group createGroup(Group group) throws DAOException;

    Group getGroup(long id) throws DAOException;

    Group getGroup(String name) throws DAOException;

    Group getGroupByDomain(String domain) throws DAOException;

    boolean isGroupNameAvailable(String name) throws DAOException;

    boolean isMember(long groupId, String email, String password) throws DAOException;

    /**
     * Three overloads both fetch a group and check membership, naming the group by name or id and
     * the member by email and password or by user id.
     */
    Group getGroupAndVerifyMember(String groupName, String email, String password) throws DAOException;

    Group getGroupAndVerifyMember(String groupName, long userId) throws DAOException;

    Group getGroupAndVerifyMember(long groupId, long userId) throws DAOException;

    List<Group> getGroups(long userId) throws DAOException;

    void insertGroupMember(GroupMember groupMember) throws DAOException;

    void removeGroupMember(long groupId, long userId) throws DAOException;

    void updateLastFileAccess(long groupId) throws DAOException;

    List<Group> getAllGroups() throws DAOException;

    List<Group> getAllActiveGroups() throws DAOException;

    /**
     * This overload also takes a user id, while the one below takes only the group id.
     */
    List<User> getGroupMembers(long groupId, long userId) throws DAOException;

    List<User> getGroupMembers(long groupId) throws DAOException;

    /**
     * Takes the owner's id as well as the group id. The ByAdmin variants take only the group id, and
     * the reactivate methods follow the same pattern.
     */
    void deleteGroup(long groupId, long ownerId) throws DAOException;

    void deleteGroupByAdmin(long groupId) throws DAOException;

    void reactivateGroup(long groupId, long ownerId) throws DAOException;

    void reactivateGroupByAdmin(long groupId) throws DAOException;

}
