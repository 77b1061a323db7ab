package action;

import dao.AdminDAO;
import dao.DAOException;

import model.Admin;

/**
 * Signs the administrator in and out: the Admin whose password matches goes into the session as
 * "admin", which CheckSessionFilter asks for under admin/.
 */
public class AdminAction extends BaseAction {

    private static final long serialVersionUID = 1L;

    private AdminDAO adminDAO;
    private String password;

    public void setAdminDAO(AdminDAO adminDAO) {
        this.adminDAO = adminDAO;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String login() {
        Admin admin = null;
        try {
            admin = adminDAO.getAdminByPassword(password);
        } catch (DAOException e) {
            log.error(e.getMessage());
        }
        if (admin == null) {
            httpServletRequest.setAttribute("message", "Wrong password");
            return LOGIN;
        }
        sessionMap.put("admin", admin);
        httpServletRequest.setAttribute("message", "OK");
        return SUCCESS;
    }

    public String logout() {
        sessionMap.remove("admin");
        httpServletRequest.setAttribute("message", "OK");
        return SUCCESS;
    }
}
