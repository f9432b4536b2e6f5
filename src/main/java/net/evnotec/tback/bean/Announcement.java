package net.evnotec.tback.bean;

/**
 * A forum post title; createDate in epoch seconds.
 */
public class Announcement {
    private String subject;
    private long createDate;

    public Announcement() {
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
