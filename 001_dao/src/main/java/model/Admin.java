/*
 * Plain bean with a getter and setter per field and no checks, so any field may be null;
 * AdminAction fetches one through the DAO by password and keeps it in the session under admin.
 */
package model;

/**
 * The administrator's profile.
 */
public class Admin {

    /**
     * Read and written only through the pair below; nothing here ties it to the login, which the
     * action looks up by password alone.
     */
    private String email;
    /**
     * Set and returned as given; this class neither digests nor compares it.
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
     * Free text here, while User keeps its country as an int.
     */
    private String country;
    private String zipCode;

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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
