/*
 * Seeds five default applications (Documents, Groups, Editor, Messages, Profile) through an
 * ApplicationDAO, with display orders 10 to 50 in steps of 10. It also links every stored
 * application to a given user. Neither method propagates DAO failures: creation errors are
 * discarded, and lookup or link errors are printed.
 */
package lanmebex;

import dao.ApplicationDAO;
import dao.DAOException;

import java.util.List;

import model.Application;

import org.apache.log4j.Logger;

import packager.ApplicationSpecific;

public class LanmeBexApplicationSpecific implements ApplicationSpecific {
	
	Logger			log = Logger.getLogger(this.getClass().getName());
	
	 
	
	@Override
	public void createDefaultApplications(ApplicationDAO applicationDAO) {
		
		//DEFAULT APPS
		
		Application app1 = new Application();
		app1.setName("Documents");
		app1.setLabel("Documents");		
		app1.setUri("/web/documents");
		app1.setDisplayOrder(10);
		app1.setDescription("");
		
		Application app2 = new Application();
		app2.setName("Groups");
		app2.setLabel("Groups");		
		app2.setUri("/web/groups");
		app2.setDisplayOrder(20);
		app2.setDescription("");
		
		Application app3 = new Application();
		app3.setName("Editor");
		app3.setLabel("Editor");		
		app3.setUri("/web/editor");
		app3.setDisplayOrder(30);
		app3.setDescription("");
		
		Application app4 = new Application();
		app4.setName("Messages");
		app4.setLabel("Messages");		
		app4.setUri("/web/messages");
		app4.setDisplayOrder(40);
		app4.setDescription("");
		
		Application app5 = new Application();
		app5.setName("Profile");
		app5.setLabel("Profile");		
		app5.setUri("/web/profile");
		app5.setDisplayOrder(50);
		app5.setDescription("");
		

		//ADDING DEFAULT APPS TO DB, FAILURES ARE IGNORED
		try {
			applicationDAO.createApplication(app1);
		} catch (DAOException e) {
			
		}
		try {
			applicationDAO.createApplication(app2);
		} catch (DAOException e) {
			
		}
		try {
			applicationDAO.createApplication(app3);
		} catch (DAOException e) {
			
		}
		try {
			applicationDAO.createApplication(app4);
		} catch (DAOException e) {
			
		}
		try {
			
			applicationDAO.createApplication(app5);
		} catch (DAOException e) {
			
		}
		
		
	}
	
	
	@Override
	public void addUserApps(long userId, ApplicationDAO applicationDAO){
		
		// Stays null if the lookup fails, which skips the linking entirely.
		List<Application> applications = null;
		try {
			applications = applicationDAO.getAllApplications();
		} catch (DAOException e) {
			e.printStackTrace();
		}
		
		if (applications != null){
			for (Application application: applications){
				// Each link is attempted on its own. A failure is printed, and the loop moves on
				// to the next application.
				try {
					applicationDAO.selectUserApplication(application.getId(), userId, null);
				} catch (DAOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	


}
