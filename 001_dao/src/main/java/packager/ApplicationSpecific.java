/*
 * Hooks for seeding default applications and a given user's applications through an
 * ApplicationDAO.
 */
package packager;

import dao.ApplicationDAO;

public interface ApplicationSpecific {

    public void createDefaultApplications(ApplicationDAO applicationDao);
    public void addUserApps(long userId, ApplicationDAO applicationDao);

}
