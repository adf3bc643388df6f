/*
 * Sugar ORM record for one camera model, found by its server id wpid, with only the picture
 * address exposed.
 */
package com.bradenia.android.models;

import com.orm.SugarRecord;

/**
 * A camera model with the address of its picture.
 */
public class Model extends SugarRecord {
    public Integer wpid;
    public String name;
    public String picurl;

    public Model() {
    }

    public Model(Integer wpid, String name, String picurl) {
        this.wpid = wpid;
        this.name = name;
        this.picurl = picurl;
    }

    public String getPicurl() { return picurl; }
}
