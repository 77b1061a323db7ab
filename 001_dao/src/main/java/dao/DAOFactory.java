package dao;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Looks up DAO beans defined in applicationContext.xml.
 */
public class DAOFactory {

    /**
     * Builds a new Spring context on every call. If that fails, the error goes on to the caller.
     */
    private static ApplicationContext getContext() {
        ApplicationContext context = null;
        try {
            context = new ClassPathXmlApplicationContext("applicationContext.xml");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        return context;
    }

    public static UserDAO getUserDAO() {
        return (UserDAO) getContext().getBean("userDAO");
    }

    public static GroupDAO getGroupDAO() {
        return (GroupDAO) getContext().getBean("groupDAO");

    }

    public static AdminDAO getAdminDAO() {
        return (AdminDAO) getContext().getBean("adminDAO");
    }
}
