/*
 * Mutable bean for one message; its id is an int while User ids are longs.
 */
package model;

/**
 * A message shown to a user, such as a group invitation.
 */
public class Message {

    private int id;
    /**
     * Holds the whole sender User rather than an id, so the sender's fields come along with the
     * message.
     */
    private User fromUser;
    private String messageText;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
