package dao;

import java.util.List;

import model.Group;
import model.GroupMember;
import model.User;

/**
 * Groups can be looked up by id, name or domain. Membership checks take either a user id or a user
 * name.
 */
public interface GroupDAO {

    Group createGroup(Group site) throws DAOException;

    Group getGroup(long id) throws DAOException;

    Group getGroup(String name) throws DAOException;

    Group getGroupByDomain(String domain) throws DAOException;

    boolean isGroupNameAvailable(String name) throws DAOException;

    boolean isMember(long userId, String groupName, String key) throws DAOException;

    /**
     * Here userId is a String, unlike the long user ids in the other overloads.
     */
    Group getGroupAndVerifyMember(String groupName, String key, String userId) throws DAOException;

    Group getGroupAndVerifyMember(String userName, long groupId) throws DAOException;

    Group getGroupAndVerifyMember(long userId, long groupId) throws DAOException;

    List<Group> getGroups(long userId) throws DAOException;

    void insertGroupMember(GroupMember groupMember) throws DAOException;

    void removeGroupMember(long groupId, long userId) throws DAOException;

    void updateLastFileAccess(long groupId) throws DAOException;

    List<Group> getAllGroups() throws DAOException;

    List<Group> getAllActiveGroups() throws DAOException;

    List<User> getGroupMembers(long ownwerId, long groupId) throws DAOException;

    List<User> getGroupMembers(long groupId) throws DAOException;

    /**
     * Takes the user id as well as the group id. The ByAdmin variants take only the group id, and
     * the reactivate methods follow the same pattern.
     */
    void deleteGroup(long userId, long groupId) throws DAOException;

    void deleteGroupByAdmin(long groupId) throws DAOException;

    void reactivateGroup(long userId, long groupId) throws DAOException;

    void reactivateGroupByAdmin(long groupId) throws DAOException;

}
