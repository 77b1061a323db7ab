/*
 * Mutable bean for one invitation, naming both users and the group by id only.
 */
package model;

import java.time.LocalDateTime;

/**
 * An invitation from one user to another to join a group.
 */
public class Invite {

    private long id;
    /**
     * Invitor and invitee are both long ids, so swapping them still compiles; keep sender and
     * receiver apart when filling these.
     */
    private long invitorId;
    private long inviteeId;
    private long groupId;
    /**
     * An int code with no values defined here.
     */
    private int status;
    /**
     * A LocalDateTime, which is immutable and carries no zone.
     */
    private LocalDateTime inviteDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getInvitorId() {
        return invitorId;
    }

    public void setInvitorId(long invitorId) {
        this.invitorId = invitorId;
    }

    public long getInviteeId() {
        return inviteeId;
    }

    public void setInviteeId(long inviteeId) {
        this.inviteeId = inviteeId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public LocalDateTime getInviteDate() {
        return inviteDate;
    }

    public void setInviteDate(LocalDateTime inviteDate) {
        this.inviteDate = inviteDate;
    }
}
