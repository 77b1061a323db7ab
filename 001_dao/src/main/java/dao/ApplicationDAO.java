/*
 * Declares storage operations for applications: listing all of them or those of a user or group,
 * creating, editing, deleting, checking a name, and linking or unlinking an application to a user
 * or group. Every method reports failure as DAOException.
 */
package dao;

import java.time.LocalDate;
import java.util.List;

import model.Application;
import model.GroupApplication;
import model.UserApplication;

public interface ApplicationDAO {

    List<Application> getAllApplications() throws DAOException;

    List<Application> getApplications(long userId) throws DAOException;

    List<UserApplication> getUserApplications(long userId) throws DAOException;

    List<GroupApplication> getGroupApplications(long groupId) throws DAOException;

    Application createApplication(Application application) throws DAOException;

    /**
     * The column to change is given by name and its new value as a string, so each call changes
     * one column of one application.
     */
    void updateApplication(int appId, String columnName, String columnValue) throws DAOException;

    void deleteApplication(int id) throws DAOException;

    /**
     * Selecting takes an expiry date, while the matching deselect methods take only the two ids.
     */
    void selectUserApplication(int applicationId, long userId, LocalDate expiryDate) throws DAOException;

    void selectGroupApplication(int applicationId, long groupId, LocalDate expiryDate) throws DAOException;

    void deselectUserApplication(int applicationId, long userId) throws DAOException;

    void deselectGroupApplication(int applicationId, long groupId) throws DAOException;

    boolean checkApplicationName(String name) throws DAOException;
}
