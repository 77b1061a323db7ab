package dao;

import java.util.List;

import model.Invite;
import model.Message;

public interface InviteDAO {
    
    void inviteUsers(long invitorId, List<Long> inviteeIds, long groupId) throws DAOException;
    
    List<Message> getInviteMessages(long inviteeId) throws DAOException;

    /**
     * The id of a Message from getInviteMessages is the id of its invite.
     */
    void acceptInvite(long inviteId, long inviteeId) throws DAOException;  
    
    void rejectInvite(long inviteId, long inviteeId) throws DAOException;
    
    Invite getInvite(long inviteId) throws DAOException;

}
