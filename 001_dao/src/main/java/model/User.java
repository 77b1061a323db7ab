/*
 * Mutable bean for one registered user with a plain getter and setter per field and no checks
 * between fields. It mixes time types: java.time values for the billing date, creation time and
 * login lock, and java.util.Date for last file access and last login. Each quota limit comes as a
 * number plus a separate String label, and the list of Applications is held as given.
 */
package model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

/**
 * A registered user: account, profile, quotas and login state.
 */
public class User {

    /**
     * A long, while Application, Form and Table use int ids.
     */
    private long id;
    /**
     * An int code with no values defined here.
     */
    private int status;
    /**
     * Free text with no uniqueness or format enforced here.
     */
    private String userName;
    private String email;
    /**
     * Set and returned as given; this class neither digests nor checks it.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String phone;
    private String fax;
    private String address1;
    private String address2;
    private String city;
    private String state;
    /**
     * An int here, while Admin keeps country as text; Country pairs an int id with a name.
     */
    private int country;
    private String zipCode;
    /**
     * Usage and limit are plain longs with no unit fixed here; nothing in the setters keeps usage
     * under the limit.
     */
    private long diskUsage;
    private long maximumStorage;
    /**
     * Set separately from maximumStorage, so the label and the number can differ unless the caller
     * updates both.
     */
    private String maximumStorageLabel;
    /**
     * Upload and download each have a used count, a maximum and a label, set independently like
     * the storage trio.
     */
    private long upBandwidthUsed;
    private long maximumUpBandwidth;
    private String maximumUpBandwidthLabel;
    private long downBandwidthUsed;
    private long maximumDownBandwidth;
    private String maximumDownBandwidthLabel;
    /**
     * A LocalDate with no time, while creationDate below keeps a time of day.
     */
    private LocalDate currentBillingDate;
    private LocalDateTime creationDate;
    /**
     * java.util.Date is mutable and the getter returns the stored object, so changing it changes
     * this user.
     */
    private Date lastFileAccess;
    private Date lastLogin;
    /**
     * A String with no format checked.
     */
    private String lastPage;
    /**
     * An int that the setter replaces whole; nothing here counts up or resets it.
     */
    private int loginError;
    /**
     * An immutable LocalDateTime with no zone, null until set.
     */
    private LocalDateTime loginLock;
    /**
     * A free String with no format enforced here.
     */
    private String code;
    /**
     * Stored as passed, not copied, so changes to the caller's list show through getApplications;
     * null until set.
     */
    private List<Application> applications;

    public long getId() {
        return id;
    }

    /**
     * Accepts any long, including 0, which is also the default before a DAO sets it.
     */
    public void setId(long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public long getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(long diskUsage) {
        this.diskUsage = diskUsage;
    }

    public long getMaximumStorage() {
        return maximumStorage;
    }

    public void setMaximumStorage(long maximumStorage) {
        this.maximumStorage = maximumStorage;
    }

    public String getMaximumStorageLabel() {
        return maximumStorageLabel;
    }

    public void setMaximumStorageLabel(String maximumStorageLabel) {
        this.maximumStorageLabel = maximumStorageLabel;
    }

    public long getUpBandwidthUsed() {
        return upBandwidthUsed;
    }

    public void setUpBandwidthUsed(long upBandwidthUsed) {
        this.upBandwidthUsed = upBandwidthUsed;
    }

    public long getMaximumUpBandwidth() {
        return maximumUpBandwidth;
    }

    public void setMaximumUpBandwidth(long maximumUpBandwidth) {
        this.maximumUpBandwidth = maximumUpBandwidth;
    }

    public String getMaximumUpBandwidthLabel() {
        return maximumUpBandwidthLabel;
    }

    public void setMaximumUpBandwidthLabel(String maximumUpBandwidthLabel) {
        this.maximumUpBandwidthLabel = maximumUpBandwidthLabel;
    }

    public long getDownBandwidthUsed() {
        return downBandwidthUsed;
    }

    public void setDownBandwidthUsed(long downBandwidthUsed) {
        this.downBandwidthUsed = downBandwidthUsed;
    }

    public long getMaximumDownBandwidth() {
        return maximumDownBandwidth;
    }

    public void setMaximumDownBandwidth(long maximumDownBandwidth) {
        this.maximumDownBandwidth = maximumDownBandwidth;
    }

    public String getMaximumDownBandwidthLabel() {
        return maximumDownBandwidthLabel;
    }

    public void setMaximumDownBandwidthLabel(String maximumDownBandwidthLabel) {
        this.maximumDownBandwidthLabel = maximumDownBandwidthLabel;
    }

    public LocalDate getCurrentBillingDate() {
        return currentBillingDate;
    }

    public void setCurrentBillingDate(LocalDate currentBillingDate) {
        this.currentBillingDate = currentBillingDate;
    }

    public LocalDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(LocalDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastFileAccess() {
        return lastFileAccess;
    }

    public void setLastFileAccess(Date lastFileAccess) {
        this.lastFileAccess = lastFileAccess;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getLastPage() {
        return lastPage;
    }

    public void setLastPage(String lastPage) {
        this.lastPage = lastPage;
    }

    public int getLoginError() {
        return loginError;
    }

    public void setLoginError(int loginError) {
        this.loginError = loginError;
    }

    public LocalDateTime getLoginLock() {
        return loginLock;
    }

    public void setLoginLock(LocalDateTime loginLock) {
        this.loginLock = loginLock;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<Application> getApplications() {
        return applications;
    }

    public void setApplications(List<Application> applications) {
        this.applications = applications;
    }
}
