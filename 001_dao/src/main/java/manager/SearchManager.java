package manager;

import javax.servlet.http.HttpServletRequest;

/**
 * Handed to group website templates (as searchManager and sm) by GroupFilterDispatcher: the group
 * whose index a page searches, with the request it answers.
 */
public class SearchManager {

    private final long groupId;
    private final HttpServletRequest request;

    public SearchManager(long groupId, HttpServletRequest request) {
        this.groupId = groupId;
        this.request = request;
    }
}
