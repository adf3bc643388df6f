/*
 * Sugar ORM record for one picture row, keyed by its server id wpid and tied to its camera through
 * devicewpid. Its title column is also the one that date filters compare against.
 */
package com.bradenia.android.models;

import com.orm.SugarRecord;

/**
 * A picture or video (type 1) of a device, mirrored from get_activities/.
 */
public class Picture extends SugarRecord {
    public Integer wpid;
    public String title;
    public String guid;
    public String path;
    public Integer devicewpid;
    public Integer type;
    public Boolean isnew;
    public Boolean isfavourite;
    public Integer width;
    public Integer height;

    public Picture() {
    }

    public Picture(Integer wpid, String title, String guid, String path, Integer devicewpid, Integer type,
                   Boolean isnew, Boolean isfavourite, Integer width, Integer height) {
        this.wpid = wpid;
        this.title = title;
        this.guid = guid;
        this.path = path;
        this.devicewpid = devicewpid;
        this.type = type;
        this.isnew = isnew;
        this.isfavourite = isfavourite;
        this.width = width;
        this.height = height;
    }

    public Integer getWpId() { return wpid; }
    public String getTitle() { return title; }
    public String getPath() { return path; }
    public Integer getDeviceWpId() { return devicewpid; }
    public Integer getType() { return type; }
    /**
     * Unboxes isnew into a primitive, so it throws NullPointerException for a row whose isnew is
     * null.
     */
    public boolean getIsNew() { return isnew; }
    public Integer getWidth() { return width; }
    public Integer getHeight() { return height; }
}
