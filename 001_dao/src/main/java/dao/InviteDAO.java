package dao;

import java.util.List;

import model.Invite;
import model.Message;

public interface InviteDAO {
    
    void inviteUsers(long invitorId, List<Long> usersToInvite, long siteId) throws DAOException;
    
    List<Message> getInviteMessages(long userId) throws DAOException;

    /**
     * Accept and reject identify the invite by message id, while getInvite takes an invite id.
     */
    void acceptInvite(long messageId, long userId) throws DAOException;  
    
    void rejectInvite(long messageId, long userId) throws DAOException;
    
    Invite getInvite(long inviteId) throws DAOException;

}
