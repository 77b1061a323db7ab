/*
 * Plain data holder for an application record tied to a group, carrying an int application id, a
 * long group id and an expiry date, each read and written through its own getter and setter.
 */
package model;

import java.util.Date;

public class GroupApplication {

    private int applicationId;
    private long groupId;
    private Date expiryDate;


    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
    
}
