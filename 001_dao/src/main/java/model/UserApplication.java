package model;

import java.util.Date;

/**
 * Plain holder tying an application id to a user id and an expiry date.
 */
public class UserApplication {

    private int applicationId;
    private long userId;
    private Date expiryDate;

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }
}
