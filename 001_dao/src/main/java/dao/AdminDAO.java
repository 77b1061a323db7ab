/*
 * Declares the admin-side persistence operations: switching the app status flag, reading and
 * writing configuration and SMTP settings, loading and updating the admin record and its password,
 * and deleting a user by id. Every method reports failure as DAOException.
 */
package dao;

import model.Admin;

import util.Config;

public interface AdminDAO {
	public void turnOnAppStatus()throws DAOException;
	public void turnOffAppStatus()throws DAOException;
	public void changeSmtpSettings(
			String smtpHost, 
			int smtpPort, 
			String smtpUserName, 
			String smtpPassword)throws DAOException;
	public void populateConfig(Config config)throws DAOException;
	public void saveConfig(Config config)throws DAOException;
	public Admin getAdmin()throws DAOException;
	public void updateAdminProfile(Admin admin)throws DAOException;
	public void updateAdminPassword(String password)throws DAOException;
	public Admin getAdminByPassword(String password)throws DAOException;
	public void deleteUser(long userId)throws DAOException;
	
}
