/*
 * Tests creating a group named test with owner 1 through the groupDAO bean loaded from
 * applicationContext.xml. main runs setUp and then the test without a JUnit runner.
 */
package dao;

import junit.framework.TestCase;

import model.Group;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class GroupTest extends TestCase {
    GroupDAO siteDAO;
    Group site;

    @Override
    protected void setUp() {
        ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        siteDAO = (GroupDAO) context.getBean("groupDAO");
    }

    public void testCreateSite() {
        site = new Group();
        site.setName("test");
        site.setOwnerId(1L);
        site.setDescription("description");
        try {
            // The returned Group is not kept, so the test passes whenever createGroup throws no
            // DAOException.
            siteDAO.createGroup(site);
        } catch (DAOException e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
    }

    public static void main(String[] args) {
        GroupTest test = new GroupTest();
        test.setUp();
        test.testCreateSite();
    }
}
