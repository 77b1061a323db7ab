/*
 * Mutable bean that carries one listing entry between the code that fills it and the views; every
 * field has a plain getter and setter with no checks.
 */
package model;

/**
 * A file or folder as the listings show it, with its metadata.
 */
public class DiskObject {

    private String name;
    private String path;
    private String owner;
    /**
     * Size and lastModified are longs with no unit fixed here; whatever unit the filler uses
     * passes through unchanged.
     */
    private long size;
    private long lastModified;
    /**
     * An int code with no values defined in this class; its meaning lies with the code that sets
     * it.
     */
    private int type;
    private long version;
    /**
     * The group as a number, with its name kept apart in groupName; nothing here keeps the two in
     * step.
     */
    private long groupId;
    private String tag;
    private String status;
    private boolean hasChildren;
    /**
     * Defaults to false, like hasChildren, until a setter is called.
     */
    private boolean history;
    private String groupName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Named isHasChildren so that JavaBeans tools see a boolean property called hasChildren.
     */
    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
