package manager;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
 * Handed to group website templates (as fileManager and fm) by GroupFilterDispatcher: the group
 * whose files a page shows, with the request it answers.
 */
public class FileManager {

    private final long groupId;
    private final ServletContext servletContext;
    private final ServletRequest request;

    public FileManager(long groupId, ServletContext servletContext, ServletRequest request) {
        this.groupId = groupId;
        this.servletContext = servletContext;
        this.request = request;
    }
}
