/*
 * Implements AdminDAO over JDBC against a name/value config table, an admin table and a users
 * table. Each method opens its own connection from BaseDAO.getConnection() in a try-with-resources
 * block, runs its SQL, and rethrows any SQLException as a DAOException carrying only the message.
 * No state is kept between calls. Config keys are plain strings matched separately in
 * populateConfig and saveConfig, so a new key has to be added to both to round-trip.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import model.Admin;

import util.Config;

public class AdminDAOHsqldbImpl extends BaseDAO implements  AdminDAO{
	
	/**
	 * Stores '1' under appStatus. populateConfig reads it back with getInt, so the stored value
	 * must stay numeric text.
	 */
	private final static String TURN_ON_APP_STATUS_SQL = "UPDATE config SET value = '1' WHERE name = 'appStatus'";
	
	/**
	 * Counterpart of the turn-on statement: '0' reads back as appStatus 0.
	 */
	private final static String TURN_OFF_APP_STATUS_SQL = "UPDATE config SET value = '0' WHERE name = 'appStatus'";
	
	/**
	 * Parameter 1 is the new value and parameter 2 the config key. The statement only updates, so
	 * a key that has no existing row matches nothing and is silently not stored.
	 */
	private final static String CHANGE_SMTP_SETTINGS_SQL = "UPDATE config SET value = ? WHERE name = ?";
	
	private final static String GET_CONFIG_SQL = "SELECT name, value FROM config";
	
	private final static String SAVE_CONFIG_SQL = "UPDATE config SET value = ? WHERE name = ?";
	
	/**
	 * Has no WHERE clause; getAdmin maps only the first row returned.
	 */
	private final static String GET_ADMIN_SQL = "SELECT first_name, last_name, phone, fax, email, "
			+ "password, address1, address2,"
			+ "city, state, zip_code, country FROM admin";
	
	/**
	 * Selects admin rows whose password column equals the given text.
	 */
	private final static String GET_ADMIN_BY_PASSWORD_SQL = "SELECT first_name, last_name, phone, fax, email, "
			+ "password, address1, address2,"
			+ "city, state, zip_code, country FROM ADMIN WHERE password = ?";
	
	/**
	 * Has no WHERE clause, so every row of the admin table receives the same values. Placeholder
	 * order is first_name, last_name, email, phone, fax, address1, address2, city, state,
	 * zip_code, country, which differs from the SELECT column order.
	 */
	private final static String UPDATE_ADMIN_SQL = "UPDATE Admin SET first_name=?, last_name=?, "
			+ "email=?, phone=?, fax=?,address1=?, address2=?, city=?, state=?, zip_code=?, country=?";
	
	/**
	 * Also has no WHERE clause: the password is set on every admin row.
	 */
	private final static String UPDATE_ADMIN_PASSWORD_SQL = "UPDATE admin SET password=?";
	
	private final static String DELETE_USER_SQL = "DELETE FROM users WHERE id = ?";
	
	
	@Override
	public void turnOnAppStatus()throws DAOException{
		
		// Try-with-resources closes the statement and then the connection even when execute
		// throws. Only the SQLException message reaches the DAOException, not the original cause.
		try (Connection connection = getConnection();
				Statement statement = connection.createStatement()) {
			
			statement.execute(TURN_ON_APP_STATUS_SQL);
			
		} 
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		
	}
	
	@Override
	public void turnOffAppStatus()throws DAOException{
		try (Connection connection = getConnection();
				Statement statement = connection.createStatement()) {
			
			statement.execute(TURN_OFF_APP_STATUS_SQL);
			
		} 
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}
	
	@Override
	public void changeSmtpSettings(
			String smtpHost, 
			int smtpPort, 
			String smtpUserName, 
			String smtpPassword)throws DAOException{
		// The single prepared statement is rebound and executed four times, once per key. If a
		// later execute fails, the remaining keys are skipped, and whether earlier updates persist
		// depends on the connection's commit mode.
		try (Connection connection = getConnection();
				PreparedStatement pStatement = connection.prepareStatement(CHANGE_SMTP_SETTINGS_SQL)) {
			
			pStatement.setString(1, smtpHost);
			pStatement.setString(2, "smtpHost");
			pStatement.execute();
			
			// The value column holds text, so the port is converted first: 25 becomes "25".
			pStatement.setString(1, Integer.toString(smtpPort));
			pStatement.setString(2, "smtpPort");
			pStatement.execute();
			
			pStatement.setString(1, smtpUserName);
			pStatement.setString(2, "smtpUserName");
			pStatement.execute();
			
			pStatement.setString(1, smtpPassword);
			pStatement.setString(2, "smtpPassword");
			pStatement.execute();
			
		} 
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}
	
	@Override
	public void populateConfig(Config config)throws DAOException{
		try (Connection connection = getConnection();
				PreparedStatement pStatement = connection.prepareStatement(GET_CONFIG_SQL)) {
			// Every config row is read, and each recognised name sets one Config field.
			ResultSet resultSet = pStatement.executeQuery();
			
			while (resultSet.next()){
				String name = resultSet.getString("name");
				// Names that match none of the branches are ignored. Config fields with no
				// matching row keep whatever value they had before the call.
				if (name.equals("appStatus")){
					// getInt converts the stored text: the '1' written by turnOnAppStatus yields
					// appStatus 1.
					config.setAppStatus(resultSet.getInt("value"));
				}
				else if (name.equals("smtpHost")){
					config.setSmtpHost(resultSet.getString("value"));
				}
				else if (name.equals("smtpPort")){
					config.setSmtpPort(resultSet.getString("value"));
				}
				else if (name.equals("smtpUserName")){
					config.setSmtpUserName(resultSet.getString("value"));
				}
				else if (name.equals("smtpPassword")){
					config.setSmtpPassword(resultSet.getString("value"));
				}
				else if (name.equals("baseDir")){
					config.setBaseDir(resultSet.getString("value"));
				}
				else if (name.equals("adminPassword")){
					config.setAdminPassword(resultSet.getString("value"));
				}
				else if (name.equals("defaultStorage")){
					config.setDefaultStorage(resultSet.getString("value"));
				}
				else if (name.equals("maximumUpBandwidthLabel")){
					config.setMaximumUpBandwidthLabel(resultSet.getString("value"));
				}
				else if (name.equals("maximumDownBandwidthLabel")){
					config.setMaximumDownBandwidthLabel(resultSet.getString("value"));
				}
				else if (name.equals("domain")){
					config.setDomain(resultSet.getString("value"));
				}
				else if (name.equals("defaultPage")){
					config.setDefaultPage(resultSet.getString("value"));
				}
			}
			
			
		} catch (SQLException e) {
			// Unlike the other methods, this one prints the stack trace before wrapping the
			// message.
			e.printStackTrace();
			throw new DAOException(e.getMessage());
		}
		
	}
	
	/**
	 * Save various configuration variables to database
	 * 
	 * @param config
	 * @throws DAOException
	 */
	@Override
	public void saveConfig(Config config)throws DAOException{
		
		// Writes the same twelve keys that populateConfig reads, with one execute per key on a
		// shared statement. Each key must already exist as a row, because the statement only
		// updates.
		try (Connection connection = getConnection();
				PreparedStatement pStatement = connection.prepareStatement(SAVE_CONFIG_SQL)) {
			
			// appStatus is bound as an int into the text value column, which matches the getInt
			// read in populateConfig.
			pStatement.setInt(1, config.getAppStatus());
			pStatement.setString(2, "appStatus");
			pStatement.execute();
			
			pStatement.setString(1, config.getBaseDir());
			pStatement.setString(2, "baseDir");
			pStatement.execute();
			
			pStatement.setString(1, config.getSmtpHost());
			pStatement.setString(2, "smtpHost");
			pStatement.execute();
			
			pStatement.setString(1, config.getSmtpPort());
			pStatement.setString(2, "smtpPort");
			pStatement.execute();
			
			pStatement.setString(1, config.getSmtpUserName());
			pStatement.setString(2, "smtpUserName");
			pStatement.execute();
			
			pStatement.setString(1, config.getSmtpPassword());
			pStatement.setString(2, "smtpPassword");
			pStatement.execute();
			
			pStatement.setString(1, config.getAdminPassword());
			pStatement.setString(2, "adminPassword");
			pStatement.execute();
			
			pStatement.setString(1, config.getDefaultStorage());
			pStatement.setString(2, "defaultStorage");
			pStatement.execute();
			
			pStatement.setString(1, config.getMaximumUpBandwidthLabel());
			pStatement.setString(2, "maximumUpBandwidthLabel");
			pStatement.execute();
			
			pStatement.setString(1, config.getMaximumDownBandwidthLabel());
			pStatement.setString(2, "maximumDownBandwidthLabel");
			pStatement.execute();
			
			pStatement.setString(1, config.getDomain());
			pStatement.setString(2, "domain");
			pStatement.execute();
			
			pStatement.setString(1, config.getDefaultPage());
			pStatement.setString(2, "defaultPage");
			pStatement.execute();
			
		} 
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		
	}
	
	@Override
	public Admin getAdmin()throws DAOException{
		
		// The Admin is created before the query, so the method does not return null. When the
		// table has no row, the result holds only the Admin constructor's defaults.
		Admin admin = new Admin();
		
		try (Connection connection = getConnection();
				PreparedStatement pStatement = connection.prepareStatement(GET_ADMIN_SQL)) {
			ResultSet resultSet = pStatement.executeQuery();
			// Only the first row is mapped; any further rows are not read.
			if (resultSet.next()){
				admin.setFirstName(resultSet.getString("first_name"));
				admin.setLastName(resultSet.getString("last_name"));
				admin.setEmail(resultSet.getString("email"));
				admin.setPassword(resultSet.getString("password"));
				admin.setPhone(resultSet.getString("phone"));
				admin.setFax(resultSet.getString("fax"));
				admin.setAddress1(resultSet.getString("address1"));
				admin.setAddress2(resultSet.getString("address2"));
				admin.setCity(resultSet.getString("city"));
				admin.setState(resultSet.getString("state"));
				admin.setCountry(resultSet.getString("country"));
				admin.setZipCode(resultSet.getString("zip_code"));
			}
		} 
		catch (SQLException e) {
           throw new DAOException(e.getMessage());
		}
		
		return admin;
		
	}
	
	@Override
	public Admin getAdminByPassword(String password) throws DAOException{
		// Stays null when no row has this password, which lets callers tell a non-match from a
		// match.
		Admin admin = null;
		
		try (Connection connection = getConnection();
				PreparedStatement pStatement = connection.prepareStatement(GET_ADMIN_BY_PASSWORD_SQL)) {
			// The password is bound as a parameter and compared with SQL equality, so only an
			// exact value matches.
			pStatement.setString(1, password);
			ResultSet resultSet = pStatement.executeQuery();
			if (resultSet.next()){
				admin = new Admin();
				admin.setFirstName(resultSet.getString("first_name"));
				admin.setLastName(resultSet.getString("last_name"));
				admin.setEmail(resultSet.getString("email"));
				admin.setPassword(resultSet.getString("password"));
				admin.setPhone(resultSet.getString("phone"));
				admin.setFax(resultSet.getString("fax"));
				admin.setAddress1(resultSet.getString("address1"));
				admin.setAddress2(resultSet.getString("address2"));
				admin.setCity(resultSet.getString("city"));
				admin.setState(resultSet.getString("state"));
				admin.setCountry(resultSet.getString("country"));
				admin.setZipCode(resultSet.getString("zip_code"));
			}
		} 
		catch (SQLException e) {
           throw new DAOException(e.getMessage());
		}
		
		return admin;
	}
	
	@Override
	public void updateAdminProfile(Admin admin)throws DAOException{
		try (Connection connection = getConnection();
				PreparedStatement pStatement = 
					connection.prepareStatement(UPDATE_ADMIN_SQL)) {
			// Indexes follow the UPDATE's column order, with email at 3 and phone at 4. Reordering
			// either the SQL or these calls would store values in the wrong columns.
			pStatement.setString(1, admin.getFirstName());
			pStatement.setString(2, admin.getLastName());
			pStatement.setString(3, admin.getEmail());
			pStatement.setString(4, admin.getPhone());
			pStatement.setString(5, admin.getFax());
			pStatement.setString(6, admin.getAddress1());
			pStatement.setString(7, admin.getAddress2());
			pStatement.setString(8, admin.getCity());
			pStatement.setString(9, admin.getState());
			pStatement.setString(10, admin.getZipCode());
			pStatement.setString(11, admin.getCountry());
			pStatement.execute();
			
		} 
		catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
	}
	
	@Override
	public void updateAdminPassword(String password)throws DAOException{
		
		try (Connection connection = getConnection();
				PreparedStatement pStatement = connection.prepareStatement(UPDATE_ADMIN_PASSWORD_SQL)) {
			
			pStatement.setString(1, password);
			pStatement.execute();
			
		} catch (SQLException e) {
           throw new DAOException(e.getMessage());
		}
	}
	
	@Override
	public void deleteUser(long userId)throws DAOException{
		try (Connection connection = getConnection();
				PreparedStatement pStatement = connection.prepareStatement(DELETE_USER_SQL)) {
			
			// An id that matches no row is not an error; the delete simply affects nothing.
			pStatement.setLong(1, userId);
			pStatement.execute();
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}
		
	}


}
