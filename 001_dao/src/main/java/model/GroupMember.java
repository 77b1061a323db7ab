/*
 * Join row of a group id, a user id and an int status; DatabaseJobsTest inserts one at status 3,
 * after which that user can list the group's tables.
 */
package model;

/**
 * Ties a user to a group with a membership status.
 */
public class GroupMember {

    private long groupId;
    private long userId;
    private int status;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
