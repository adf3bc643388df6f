/*
 * Sugar ORM record for one camera, stored in its own table and read with SugarRecord queries. Its
 * wpid, modelwpid and the picture rows' devicewpid link it to server ids.
 */
package com.bradenia.android.models;

import com.orm.SugarRecord;

/**
 * A camera of the user, upserted by SyncResponseHandler. schedule is the local Schedule row id.
 */
public class Device extends SugarRecord {
    public Integer wpid;
    public String title;
    public String email;
    public Integer latest;
    public Boolean notification;
    public Integer newcount;
    public Boolean emailnotification;
    /**
     * Unlike the other links, which are server ids, this holds a local row id, so it is only valid
     * on this device's database.
     */
    public Long schedule;
    public String newestpicture;
    public Integer modelwpid;
    public Boolean isown;

    /**
     * Sugar ORM builds records through this no-argument constructor when loading rows.
     */
    public Device() {
    }

    public Device(Integer wpid, String title, String email, Integer latest, Boolean notification, Integer newcount,
                  Boolean emailnotification, Long schedule, String newestpicture, Integer modelwpid, Boolean isown) {
        this.wpid = wpid;
        this.title = title;
        this.email = email;
        this.latest = latest;
        this.notification = notification;
        this.newcount = newcount;
        this.emailnotification = emailnotification;
        this.schedule = schedule;
        this.newestpicture = newestpicture;
        this.modelwpid = modelwpid;
        this.isown = isown;
    }

    /**
     * The getters return the boxed fields as stored, so each can be null when the column is empty.
     */
    public Integer getWpId() { return wpid; }
    public String getTitle() { return title; }
    public Integer getLatest() { return latest; }
    public Integer getNewcount() { return newcount; }
    public Integer getModelwpid() { return modelwpid; }
}
