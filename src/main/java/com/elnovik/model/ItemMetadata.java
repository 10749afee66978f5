/*
 * Stored row of per-item state holding cluster and item ids, read and read-later flags, a locale
 * string and an activeTag name. It has plain getters and setters, and ORMLite generates the row id
 * on insert.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemMetadata {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public long clusterID;

    @DatabaseField
    public long itemId;

    @DatabaseField
    public boolean isRead;

    @DatabaseField
    public boolean isReadLater;

    @DatabaseField
    public String locale;

    @DatabaseField
    public String activeTag;

    public long getClusterID() {
        return clusterID;
    }

    public void setClusterID(long clusterID) {
        this.clusterID = clusterID;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getActiveTag() {
        return activeTag;
    }

    public void setActiveTag(String activeTag) {
        this.activeTag = activeTag;
    }
}
