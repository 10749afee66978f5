/*
 * A named tag with a display color, a count, and the item and cluster ids it belongs to. Its
 * identity for equality and hashing is the name alone.
 */
package com.elnovik.model;

public class Tag {
    String name;
    int count;
    int color;
    long itemId;
    long clusterId;
    boolean clusterBound;

    public Tag(String name) {
        this.name = name;
    }

    public Tag(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public Tag(String name, long itemId) {
        this.name = name;
        this.itemId = itemId;
    }

    /**
     * Copies every field except clusterBound, which stays false in the copy.
     */
    public Tag(Tag tag) {
        this.name = tag.name;
        this.count = tag.count;
        this.color = tag.color;
        this.itemId = tag.itemId;
        this.clusterId = tag.clusterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }


    @Override
    public boolean equals(Object o) {
        // Two tags are equal when their names match, whatever their count or color, so a set keeps
        // one Tag per name. A Tag with a null name equals nothing, not even itself.
        return o != null && name != null && o instanceof Tag && name.equals(((Tag) o).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    public long getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        // Formats as name , count , itemId, for example "news , 3 , 42". Throws if name is null.
        return name.concat(" , ").concat(String.valueOf(count)).concat(" , ".concat(String.valueOf(itemId)));
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isClusterBound() {
        return clusterBound;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }



}
