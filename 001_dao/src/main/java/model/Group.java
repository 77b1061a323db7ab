/*
 * Mutable bean for one group with a plain getter and setter per field; DatabaseJobsTest builds one
 * with only name and owner set and passes it to the DAO to create.
 */
package model;

import java.util.Date;

/**
 * A group: its owner, name, membership mode and website description.
 */
public class Group {

    private long id;
    /**
     * Status and membership are int codes whose values are not defined here.
     */
    private int status;
    private long ownerId;
    private int membership;
    private String name;
    private String description;
    /**
     * java.util.Date is mutable and the getters hand out the stored object, so changing what they
     * return changes the group.
     */
    private Date created;
    private Date lastFileAccess;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public int getMembership() {
        return membership;
    }

    public void setMembership(int membership) {
        this.membership = membership;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastFileAccess() {
        return lastFileAccess;
    }

    public void setLastFileAccess(Date lastFileAccess) {
        this.lastFileAccess = lastFileAccess;
    }
}
