/*
 * Tests inserting a group membership through the groupDAO bean from applicationContext.xml. setUp
 * must run before the test, and main calls both in order without a JUnit runner.
 */
package dao;

import junit.framework.TestCase;

import model.GroupMember;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class GroupMemberTest extends TestCase {
    GroupMember siteMember;
    GroupDAO groupDAO;

    @Override
    protected void setUp() {
        // A new Spring context is built on each setUp call, so the XML is read again for every
        // test.
        ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        groupDAO = (GroupDAO) context.getBean("groupDAO");
    }

    public void testInsertSiteMember() {
        siteMember = new GroupMember();
        siteMember.setGroupId(1L);
        siteMember.setUserId(1L);
        siteMember.setStatus(1);
        try {
            groupDAO.insertGroupMember(siteMember);
        } catch (DAOException e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
    }

    public static void main(String[] args) {
        GroupMemberTest test = new GroupMemberTest();
        test.setUp();
        test.testInsertSiteMember();
    }
}
