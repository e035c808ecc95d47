/*
 * Realm-stored guide programme for one channel, holding start and end times both as strings and as
 * epoch longs.
 */
package com.evralio.play.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class EpgProgramRealm extends RealmObject {
    @PrimaryKey
    private String id;
    /**
     * Indexes speed Realm equality and range queries on channelId and endEpoch.
     */
    @Index
    private String channelId;
    private String title;
    private String desc;
    private String startStr;
    private String endStr;
    private long startEpoch;
    @Index
    private long endEpoch;

    /**
     * Each new instance gets a random UUID key, so saving the same programme twice makes two rows
     * instead of updating one.
     */
    public EpgProgramRealm() {
        this.id = UUID.randomUUID().toString();
    }

    public String getId() { return id; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getStartStr() { return startStr; }
    public void setStartStr(String startStr) { this.startStr = startStr; }
    public String getEndStr() { return endStr; }
    public void setEndStr(String endStr) { this.endStr = endStr; }
    /**
     * The setters do not cross-check: startEpoch and startStr, and likewise the end pair, are set
     * separately, and nothing here keeps them in step.
     */
    public long getStartEpoch() { return startEpoch; }
    public void setStartEpoch(long startEpoch) { this.startEpoch = startEpoch; }
    public long getEndEpoch() { return endEpoch; }
    public void setEndEpoch(long endEpoch) { this.endEpoch = endEpoch; }
}
