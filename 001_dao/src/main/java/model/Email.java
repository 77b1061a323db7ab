/*
 * Mail holder built once through its constructor, with only getters afterwards.
 */
package model;

import java.util.List;

/**
 * A mail to send: addresses, subject, text and the paths of its attachments.
 */
public class Email {

    private String to;
    private String from;
    private String fromAlias;
    private String subject;
    private String message;
    private String htmlMessage;
    /**
     * Stored as passed, not copied, so later changes the caller makes to the list show through
     * getAttachments.
     */
    private List<String> attachments;

    /**
     * Takes recipient, sender, sender alias, subject, text and attachment paths in that order;
     * String arguments swapped by mistake still compile, so keep the order.
     */
    public Email(String to, String from, String fromAlias, String subject, String message, List<String> attachments) {
        this.to = to;
        this.from = from;
        this.fromAlias = fromAlias;
        this.subject = subject;
        this.message = message;
        this.attachments = attachments;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getHtmlMessage() {
        return htmlMessage;
    }

    public List<String> getAttachments() {
        return attachments;
    }
}
