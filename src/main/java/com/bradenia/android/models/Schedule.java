/*
 * Sugar ORM record that pairs a schedule's server id with its name.
 */
package com.bradenia.android.models;

import com.orm.SugarRecord;

public class Schedule extends SugarRecord {
    public Integer wpid;
    public String name;

    public Schedule() {
    }

    public Schedule(Integer wpid, String name) {
        this.wpid = wpid;
        this.name = name;
    }

    public Integer getWpId() { return wpid; }
}
