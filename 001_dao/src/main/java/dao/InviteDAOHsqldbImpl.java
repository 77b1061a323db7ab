/*
 * Stores and reads group invitations in an `invites` table through JDBC. Each method gets its own
 * connection from `getConnection` and closes it with try-with-resources, so no connection or state
 * is shared between calls. `inviteUsers` inserts rows with status 1 and the database's
 * `CURRENT_TIMESTAMP`. `getInviteMessages` reads only the status-1 rows for one invitee and turns
 * them into `Message` objects. `acceptInvite` and `rejectInvite` set a row's status to 2 or 3, and
 * `getInvite` loads a single row as an `Invite`. Any `SQLException` that reaches a method's outer
 * catch is rethrown as a `DAOException` built from the exception's message text.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model.Invite;
import model.Message;
import model.User;

public class InviteDAOHsqldbImpl extends BaseDAO implements InviteDAO {

    /**
     * Status is fixed to 1 here, which is the same value `GET_INVITE_MESSAGES_SQL` filters on, so
     * every inserted row counts as pending until an update changes its status.
     */
    private static final String INVITE_USER_SQL = "INSERT INTO invites (invitor_id, group_id, invite_date, invitee_id, status)" + " VALUES (?, ?, CURRENT_TIMESTAMP, ?,1)";
    /**
     * Both joins are inner joins, so an invite whose invitor or group row is missing is left out
     * of the result.
     */
    private static final String GET_INVITE_MESSAGES_SQL = "SELECT i.id, i.status, i.invite_date, u.user_name, u.first_name, u.last_name, s.name group_name FROM invites i "
            + "JOIN users u ON i.invitor_id = u.id "
            + "JOIN groups s ON s.id = i.group_id "
            + "WHERE i.invitee_id = ? AND i.status = 1";

    /**
     * Because the `invitee_id` condition must also match, an invite id that belongs to another
     * invitee updates zero rows and raises no error; the same holds for `REJECT_INVITE_SQL`.
     */
    private static final String ACCEPT_INVITE_SQL = "UPDATE invites SET status= 2 WHERE id = ? AND invitee_id = ?";
    private static final String REJECT_INVITE_SQL = "UPDATE invites SET status = 3 WHERE id = ? AND invitee_id = ?";
    private static final String GET_INVITE_SQL = "SELECT id, invitor_id, invitee_id, group_id, status, invite_date FROM invites WHERE id = ?";
    
    @Override
    public void inviteUsers(final long invitorId, final List<Long> inviteeIds, final long groupId) 
            throws DAOException{
        
        try(Connection conn = getConnection()){
            // One prepared statement serves every invitee: parameters 1 and 2 are bound once and
            // only parameter 3 changes on each pass. For invitees [5, 7], two rows are inserted
            // with the same invitor and group.
            try (PreparedStatement pStatement = conn.prepareStatement(INVITE_USER_SQL)) {
                pStatement.setLong(1, invitorId);
                pStatement.setLong(2, groupId);
                // An empty list inserts nothing. A null element fails on unboxing in `setLong`
                // with a `NullPointerException`, which the `SQLException` handlers do not catch.
                for(Long inviteeId:inviteeIds){
                    pStatement.setLong(3, inviteeId);
                    // a failed invite for one user must not stop the others
                    try{
                        pStatement.execute();
                    }catch(SQLException e){};
                }
            }

        }catch(SQLException e){
            throw new DAOException(e.getMessage());
        }
    }

    @Override
    public List<Message> getInviteMessages(final long inviteeId) throws DAOException {
        final List<Message> messages = new ArrayList<>();
        try(Connection conn = getConnection()){
            try (PreparedStatement pStatement = conn.prepareStatement(GET_INVITE_MESSAGES_SQL)) {
                pStatement.setLong(1, inviteeId);
                final ResultSet resultSet = pStatement.executeQuery();
                while (resultSet.next()) {
                    final User fromUser = new User();
                    fromUser.setFirstName(resultSet.getString("first_name"));
                    fromUser.setLastName(resultSet.getString("last_name"));
                    fromUser.setUserName(resultSet.getString("user_name"));
                    final Message message = new Message();
                    message.setStatus(resultSet.getInt("status"));
                    // The message id is the invite row id, which is the key that `acceptInvite`
                    // and `rejectInvite` match on.
                    message.setId(resultSet.getInt("id"));
                    message.setFromUser(fromUser);
                    message.setMessageText("You have been invited to group " + resultSet.getString("group_name"));
                    messages.add(message);
                }
                // When the invitee has no pending invites, this returns an empty list rather than
                // null.
                return messages;
            }
        }catch(SQLException e){
            throw new DAOException(e.getMessage());
        }
    }

    @Override
    public void acceptInvite(final long inviteId, final long inviteeId) throws DAOException {
        try(Connection conn = getConnection()){
            try (PreparedStatement pStatement = conn.prepareStatement(ACCEPT_INVITE_SQL)) {
                pStatement.setLong(1, inviteId);
                pStatement.setLong(2, inviteeId);
                pStatement.execute();
            }
            

        }catch(SQLException e){
            throw new DAOException(e.getMessage());
        }
    }

    @Override
    public void rejectInvite(final long inviteId, final long inviteeId) throws DAOException {
        try(Connection conn = getConnection()){
            try (PreparedStatement pStatement = conn.prepareStatement(REJECT_INVITE_SQL)) {
                pStatement.setLong(1, inviteId);
                pStatement.setLong(2, inviteeId);
                pStatement.execute();
            }
        }catch(SQLException e){
            throw new DAOException(e.getMessage());
        }
    }

    @Override
    public Invite getInvite(final long inviteId) throws DAOException {
        try(Connection conn = getConnection()){
             // The variable stays null when no row has the given id, so callers receive null for
             // an unknown invite.
             Invite invite = null;
            try (PreparedStatement pStatement = conn.prepareStatement(GET_INVITE_SQL)) {
                pStatement.setLong(1, inviteId);
                ResultSet resultSet = pStatement.executeQuery();
                if(resultSet.next()){
                    invite = new Invite();
                    invite.setId(resultSet.getLong("id"));
                    invite.setInvitorId(resultSet.getLong("invitor_id"));
                    invite.setInviteeId(resultSet.getLong("invitee_id"));
                    invite.setGroupId(resultSet.getLong("group_id"));
                    invite.setStatus(resultSet.getInt("status"));
                    // Converts the SQL timestamp stored at insert time into a `LocalDateTime`.
                    invite.setInviteDate(resultSet.getTimestamp("invite_date").toLocalDateTime());
                }
                return invite;
            }
        }catch(SQLException e){
            throw new DAOException(e.getMessage());
        }
    }
}
