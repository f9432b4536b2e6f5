/*
 * Data holder for an announcement; its no-argument constructor and setters let a bean-style JSON
 * mapper fill it.
 */
package net.evnotec.tback.bean;

/**
 * A forum post title; createDate in epoch seconds; fid and tid name the post.
 */
public class Announcement {
    private int fid;
    private int tid;
    private String subject;
    /**
     * Seconds, not milliseconds, so multiply by 1000 before handing it to millisecond-based APIs
     * such as Date.
     */
    private long createDate;

    public Announcement() {
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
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
