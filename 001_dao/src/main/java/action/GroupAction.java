/*
 * Struts action for groups. It creates, deletes, reactivates and lists groups, checks whether a
 * name is free, and lists, adds and removes members. Its ByAdmin methods act on ids from the
 * request and never read the session user. Request parameters arrive through the setters; the
 * session map, request, user, userDAO and groupDAO are inherited from BaseAction, and databaseDAO
 * and executorService are injected. Creating a group validates the name, inserts the group through
 * groupDAO, then hands directory and database setup to the executor, so the request returns before
 * that work is done. Apart from the two create methods, methods return SUCCESS even when the DAO
 * fails and report the outcome through the 'message' attribute or the groups, members and
 * available properties.
 */
package action;

import dao.DAOException;
import dao.DatabaseDAO;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

import model.Group;
import model.GroupMember;
import model.User;

import util.Constants;
import util.Util;
import util.WebUtil;

/**
 * Handles actions related to online groups, including:<br>
 * 1) create a new group.<br>
 * 2) delete a group<br>
 * 3) reactivate a group<br>
 * 4) check if a group name is available<br>
 * 5) get all groups joined by a particular user<br>
 * 6) list the members of a group<br>
 * 7) add a group member<br>
 * 8) remove a group member<br>
 */
public class GroupAction extends BaseAction
{
    private static final long serialVersionUID = 1L;
    /**
     * Compared case-insensitively with requested names. A match is refused when creating a group
     * and reported as unavailable by checkName2.
     */
    static String[] RESERVED_GROUP_NAMES =
    {
        "admin",
        "app",
        "c",
        "copyright",
        "database",
        "db",
        "default",
        "doc",
        "download",
        "edit",
        "editor",
        "email",
        "emailpassword",
        "forum",
        "getpassword",
        "group",
        "groups",
        "insession",
        "lib",
        "library",
        "license",
        "login",
        "logout",
        "myadmin",
        "profile",
        "message",
        "messages",
        "register",
        "resetpassword",
        "user",
        "web"
    };
    private String name;
    private String description;
    private String userName;
    private String email;
    private String password;
    private boolean available;
    private List<Group> groups;
    private List<User> members;
    private long groupId;
    private DatabaseDAO databaseDAO;
    private ExecutorService executorService; 
    private long ownerId;
    private long userId;
    public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public long getOwnerId()
    {
        return ownerId;
    }
    public void setOwnerId(long ownerId)
    {
        this.ownerId = ownerId;
    }
    public DatabaseDAO getDatabaseDAO()
    {
        return databaseDAO;
    }
    public void setDatabaseDAO(DatabaseDAO databaseDAO)
    {
        this.databaseDAO = databaseDAO;
    }
    public ExecutorService getExecutorService()
    {
        return executorService;
    }
    public void setExecutorService(ExecutorService executorService)
    {
        this.executorService = executorService;
    }
    public long getGroupId()
    {
        return groupId;
    }
    public void setGroupId(long groupId)
    {
        this.groupId = groupId;
    }
    public List<User> getMembers()
    {
        return members;
    }
    public void setMembers(List<User> members)
    {
        this.members = members;
    }
    /**
     * List all groups of a particular user.
     * User can retrieve by session user or userName and password
     * @return SUCCESS; the groups are available through getGroups().
     */
    public String list()
    {
        // The session user takes precedence; only when there is none are the request's userName
        // and password used to find the id.
        user = (User) sessionMap.get("user");
        if (user != null)
        {
            userId = user.getId();
        }
        else
        {
            userId = WebUtil.getUserId(userDAO, userName, password);
        }
        // A userId of 0 means no user was found, so groups stays null; DAO errors are swallowed
        // and also leave it null.
        if (userId != 0)
        {
            try
            {
                groups = groupDAO.getGroups(userId);
            }
            catch(Exception e)
            {
            }
        }
        return SUCCESS;
    }
    public String listMembers()
    {
        // Members are listed to the session user alone; a userId sent with the request is not used.
        user = (User) sessionMap.get("user");
        if (user != null)
        {
            userId = user.getId();
        }
        if (user != null)
        {
            try
            {
                // The DAO gets the session user's id along with the group id; on an exception the
                // error is printed and members stays null.
                members = groupDAO.getGroupMembers(groupId, userId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
       return SUCCESS;
    }
    public String listMembersByAdmin()
    {
        try
        {
            members = groupDAO.getGroupMembers(groupId);
        }
        catch(Exception e)
        {

        }
        return SUCCESS;
    }
    /**
     * Create group by user
     */
    public String createGroupOnline()
    {
        Group group = null;
        // The owner is always the logged-in user from BaseAction, and any ownerId sent with the
        // request is overwritten.
        ownerId = user.getId();
        try
        {
            group = doCreateGroup(ownerId, name, description);
        }
        catch(Exception e)
        {
            // The exception text from doCreateGroup reaches the page unchanged, so its wording is
            // what users see.
            httpServletRequest.setAttribute("message", e.getMessage());
            return ERROR;
        }
        httpServletRequest.setAttribute("group", group);
        return SUCCESS;
    }
    public String createGroupByAdmin()
    {
        Group group = null;
        try
        {
            // Uses the ownerId from the request. If none was sent it stays 0, and doCreateGroup
            // refuses it.
            group = doCreateGroup(ownerId, name, description);
        }
        catch(Exception e)
        {
            httpServletRequest.setAttribute("message", e.getMessage());
            return ERROR;
        }
        httpServletRequest.setAttribute("group", group);
        return SUCCESS;
    }
    /**
     * Checks run in a fixed order (owner, name format, reserved name, existing name), so the first
     * one that fails decides the message. On success the group is inserted, and setup of its
     * website directory and database is queued on the executor.
     */
    private Group doCreateGroup(final long ownerId, final String name, final String description) throws DAOException, Exception
    {
        if (ownerId == 0) throw new Exception("A group must have an owner.");
        if (!isValidGroupName(name))
        {
            throw new Exception("Invalid group name. A group name must contain 4 - 32 characters and consists of " +
            "letters, digits and hyphens only.");
        }
        if (isReservedName(name)) throw new Exception("The name is reserved. Please choose another name.");
        // A DAOException from the lookup is ignored and creation goes on as if the name were free;
        // only a group that is actually found stops it.
        try
        {
            Group group = groupDAO.getGroup(name);
            if (group != null) throw new Exception("Group name already used.");
        }
        catch(DAOException e1)
        {
        }
        Group group = new Group();
        group.setOwnerId(ownerId);
        group.setName(name);
        group.setDescription(description);

        // New groups start active.
        group.setStatus(WebUtil.GROUP_STATUS_ACTIVE);
        try
        {
            group = groupDAO.createGroup(group);
            // The Runnable reads this groupId field when it runs, while dbPath below is computed
            // now and captured as a local.
            groupId = group.getId();
            if (groupId != 0)
            {
                final String dbPath = WebUtil.getGroupDatabaseDbDir(groupId);
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String baseDir = WebUtil.getGroupFullBaseDir(groupId);
                        File websiteDir = new File(baseDir, "website");
                        if (!websiteDir.exists()) //create website dir
                        {
                            try
                            {
                                websiteDir.mkdirs();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        try
                        {
                            databaseDAO.init(dbPath); //create database
                        }
                        catch(DAOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
                // The website directory and the database are created in the background after the
                // action returns. Failures there are only printed, so the group record stays even
                // if this setup fails.
                executorService.submit(runnable);
            }
        }
        catch(DAOException e1)
        {
            // The DAO error is wrapped again, so the caller sees 'Error creating group. ' followed
            // by the original message.
            throw new DAOException("Error creating group. " + e1.getMessage());
        }
        return group;
    }
    /**
     * Only names equal to the requesting user's name, or starting with it and a hyphen (ignoring
     * case), are ever checked against the database. Example: for user 'bob', 'BOB' and 'bob-team'
     * reach isGroupNameAvailable, while 'team' leaves available unchanged.
     */
    public String checkName2()
    {
        if (name.toUpperCase().startsWith("USER_"))
        {
            available = false;
            return SUCCESS;
        }
        for (String s : RESERVED_GROUP_NAMES)
        {
            if (s.equalsIgnoreCase(name))
            {
                available = false;
                return SUCCESS;
            }
        }

        try
        {
            // The credentials come from the request parameters, not the session.
            user = userDAO.getUser(userName, password);
        }
        catch(DAOException e)
        {
        }
        
        if (user != null) //valid user
        {
            String groupNameU = name.toUpperCase();
            String userNameU = userName.toUpperCase();
            if (groupNameU.equals(userNameU) || groupNameU.startsWith(userNameU + "-"))
            {
                try
                {                    
                    available = groupDAO.isGroupNameAvailable(name);
                }
                catch(DAOException e){}
            }
        }      
        return SUCCESS;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public String getEmail()
    {
        return email;
    }
    public void setEmail(String email)
    {
        this.email = email;
    }
    public String getPassword()
    {
        return password;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
    public boolean isAvailable()
    {
        return available;
    }
    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public void setGroups(List<Group> groups)
    {
        this.groups = groups;
    }
    public List<Group> getGroups()
    {
        return groups;
    }
    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * User must be owner of the group to delete this group
     * @return SUCCESS; on success the request attribute 'message' is set to "OK".
     */
    public String delete()
    {
        // The user id goes to deleteGroup along with the group id. On a DAO error 'message' is not
        // set, so the page sees no "OK".
        userId = user.getId();
        try
        {
            groupDAO.deleteGroup(groupId, userId);
            httpServletRequest.setAttribute("message", "OK");
        }
        catch(DAOException e)
        {
            e.printStackTrace();
        }
        return SUCCESS;
    }
    public String deleteGroupByAdmin()
    {
        try
        {
            groupDAO.deleteGroupByAdmin(groupId);
            httpServletRequest.setAttribute("message", "OK");
        }
        catch(DAOException e)
        {
            e.printStackTrace();
            httpServletRequest.setAttribute("message", "Error deleting group. " + e.getMessage());
        }
        return SUCCESS;
    }
    /**
     * User must be owner of the group
     */
    public String reactivate()
    {
        // A DAO error is swallowed and 'message' stays unset; the absence of "OK" is the only sign
        // of failure.
        userId = user.getId();
        try
        {
            groupDAO.reactivateGroup(groupId, userId);
            httpServletRequest.setAttribute("message", "OK");
        }
        catch(DAOException e)
        {
        }
        return SUCCESS;
    }
    public String reactivateGroupByAdmin()
    {
        try
        {
            groupDAO.reactivateGroupByAdmin(groupId);
            httpServletRequest.setAttribute("message", "OK");
        }
        catch(DAOException e)
        {
            httpServletRequest.setAttribute("message", "Error reactivating group. " + e.getMessage());
        }
        return SUCCESS;
    }    
    /**
     * Both groupId and userId come from the request, and the member is added with the ordinary
     * user status.
     */
    public String insertGroupMemberByAdmin()
    {
        GroupMember groupMember = new GroupMember();
        groupMember.setGroupId(groupId);
        groupMember.setUserId(userId);
        groupMember.setStatus(Util.GROUP_MEMBER_STATUS_USER);
        try
        {
            groupDAO.insertGroupMember(groupMember);
            httpServletRequest.setAttribute("message", "OK");
        }
        catch(DAOException e)
        {
            httpServletRequest.setAttribute("message", "Error adding group member. " + e.getMessage());
        }
        return SUCCESS;
    }
    public String removeGroupMember()
    {
        // The session user's id replaces any userId from the request, so the id passed to
        // removeGroupMember is always the caller's own.
        userId = user.getId();
        try
        {
            groupDAO.removeGroupMember(groupId, userId);
            httpServletRequest.setAttribute("message", "OK");
        }
        catch(DAOException e){}
        return SUCCESS;
    }
    public String removeGroupMemberByAdmin()
    {
        try
        {
            // Uses groupId and userId from the request; unlike the other ByAdmin methods, this one
            // sets no 'message' either way.
            groupDAO.removeGroupMember(groupId, userId);
        }
        catch(DAOException e){}
        return SUCCESS;
    }
    private boolean isReservedName(String groupName)
    {  
        // Names starting with 'USER_', in any case, count as reserved.
        if (groupName.toUpperCase().startsWith("USER_")) return true;       
        for (String s : RESERVED_GROUP_NAMES)
        {
            if (s.equalsIgnoreCase(name)) return true;
        }
        return false;
    }
    private boolean isValidGroupName(String groupName)
    {
        if (groupName == null) return false;
        // Length is checked against the group-name bounds in Constants, then the allowed character
        // set, then the same 'USER_' prefix and reserved-name tests that isReservedName applies.
        int length = groupName.length();
        if (length < Constants.GROUP_NAME_MINIMUM_LENGTH ||
        length > Constants.GROUP_NAME_MAXIMUM_LENGTH) return false;

        if (!WebUtil.charactersAcceptable(WebUtil.ACCEPTABLE_CHARACTERS_FOR_GROUP_NAME, name)) return false;

        if (name.toUpperCase().startsWith("USER_")) return false;
        for (String s : RESERVED_GROUP_NAMES)
        {
            if (s.equalsIgnoreCase(name)) return false;
        }
        return true;
    }
}
