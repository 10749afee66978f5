/*
 * Persisted cluster record mapped to a table by ORMLite; its related items live in a foreign
 * collection that is copied once into the relatedItems list on first access. Lookups,
 * blocked-source filtering and read-later counting all work on that cached list, so filtering
 * hides items without touching the foreign collection. Unannotated fields hold in-memory state:
 * blocked-source counters and the item to show. That item is chosen by filterBlockedSources or
 * setItemToShow and resolved lazily by getShowedItem.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@DatabaseTable
public class Clusters {

    @SuppressWarnings("unused")
    public class FileUnder {
        String _1;
        String _2;

        public String get_1() {
            return _1;
        }

        public String get_2() {
            return _2;
        }
    }

    @DatabaseField
    public long clusterID;

    @DatabaseField
    public double prominence;

    public List<FileUnder> filedUnder;

    @ForeignCollectionField
    public ForeignCollection<RelatedItems> relatedItem;
    /**
     * Cached copy of relatedItem; null until getRelatedItems or setRelatedItems fills it.
     */
    public List<RelatedItems> relatedItems;

    @DatabaseField
    public String topicName;

    @DatabaseField
    public int maxItemsCount;

    /**
     * Row key generated by ORMLite on insert, separate from clusterID.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public boolean isClusterRead;

    @DatabaseField
    public boolean isReadLater;

    @DatabaseField
    public String selectedTopicName;

    // Temporary attribute to determine if the object has any blocked sources in it
    private boolean hasBlockedSources;
    // Temporary attribute to determine total number of blocked source filtered out
    private int blockedSourcesCount;
    // Temporary attribute to determine the itemId to show
    private long itemIdToShow;
    // Temporary attribute to determine which item to show
    private boolean isSetItemToShow;
    // Temporary attribute to keep track to the the showed item
    private RelatedItems showedItem;


    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public String getSelectedTopicName() {
        return selectedTopicName;
    }

    public void setSelectedTopicName(String selectedTopicName) {
        this.selectedTopicName = selectedTopicName;
    }

    public List<FileUnder> getFiledUnder() {
        return filedUnder;
    }

    public ForeignCollection<RelatedItems> getRelatedItem() {
        return relatedItem;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName){
        this.topicName = topicName;
    }

    public int getId() {
        return id;
    }

    public long getClusterID() {
        return clusterID;
    }

    public double getProminence() {
        return prominence;
    }

    public int getMaxItemsCount() {
        return maxItemsCount;
    }

    /**
     * Returns the cache when set. Otherwise it copies the foreign collection, or nothing if that
     * is null, into a new list and caches it. Later edits to the returned list affect every lookup
     * that uses the cache.
     */
    public List<RelatedItems> getRelatedItems() {
        if ( relatedItems != null ) {
            return relatedItems;
        }

        List<RelatedItems> relatedItems = new ArrayList<>();
        if (relatedItem != null) {
            for (RelatedItems ri : relatedItem) {
                relatedItems.add(ri);
            }
        }
        setRelatedItems(relatedItems);

        return relatedItems;
    }

    public RelatedItems getRelatedItem(long id) {
        List<RelatedItems> items = getRelatedItems();
        for (RelatedItems item : items) {
            if (item.itemID == id) return item;
        }
        return null;
    }

    /**
     * Position in the cached list, or -1 when no item has that id.
     */
    public int indexOfRelatedItem(long id) {
        int i = 0;
        List<RelatedItems> items = getRelatedItems();
        for (RelatedItems item : items) {
            if (item.getItemID() == id) return i;
            i++;
        }
        return -1;
    }

    public boolean containsItemWithID(long id) {
        return getRelatedItem(id) != null;
    }

    public boolean isClusterRead() {
        return isClusterRead;
    }

    public void setClusterRead(boolean clusterRead) {
        isClusterRead = clusterRead;
    }

    public void setRelatedItems(List<RelatedItems> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClusterId(long clusterId) {
        this.clusterID = clusterId;
    }

    public int getBlockedSourcesCount() {
        return blockedSourcesCount;
    }

    /**
     * Removes each cached item whose associatedSource is in blockedSet and counts it; the count
     * keeps growing across calls. If items remain, the first becomes the item to show. An empty
     * set does nothing.
     */
    public void filterBlockedSources(Set<String> blockedSet) {
        if (!blockedSet.isEmpty()) {
            List<RelatedItems> filteredItems = getRelatedItems();

            for (Iterator<RelatedItems> iterator = filteredItems.iterator(); iterator.hasNext(); ) {
                RelatedItems relatedItems = iterator.next();
                if (blockedSet.contains(relatedItems.associatedSource)) {
                    iterator.remove();
                    blockedSourcesCount++;
                    if (!hasBlockedSources)
                        hasBlockedSources = true;
                }
            }
            if (filteredItems.size() > 0) {
                // Set the itemID to show
                setItemToShow(filteredItems.get(0).getItemID());
            }
        }
    }

    /**
     * Empty string when filedUnder is null or empty.
     */
    public String getPrimaryTopic() {
        if (filedUnder != null && !filedUnder.isEmpty()) {
            return filedUnder.get(0).get_1();
        } else {
            return "";
        }
    }

    public boolean hasBlockedSources() {
        return hasBlockedSources;
    }

    /**
     * Also mirrors into the cache when it is already built; a cache not yet built picks these up
     * when first copied.
     */
    public void addRelatedItems(List<RelatedItems> relatedItems) {
        relatedItem.addAll(relatedItems);
        if (this.relatedItems != null) {
            this.relatedItems.addAll(relatedItems);
        }
    }

    public long getItemIdToShow() {
        return itemIdToShow;
    }

    /**
     * Clearing showedItem makes getShowedItem look up the new id.
     */
    public void setItemToShow(long itemIdToShow) {
        this.itemIdToShow = itemIdToShow;
        this.showedItem = null;
        this.isSetItemToShow = true;
    }

    /**
     * Resolves once and caches the result. It tries the chosen id in the cached list, then a fresh
     * copy of the foreign collection (e.g. when the item was filtered out), then the first cached
     * item. Returns null when nothing matches and the list is empty.
     */
    public RelatedItems getShowedItem() {

        if (this.showedItem != null) {
            return this.showedItem;
        }

        if (isSetItemToShow) {
            showedItem = getRelatedItem(getItemIdToShow());
            if (showedItem == null) {
                // Look the item up in the foreign collection, keeping the cached (filtered) list
                List<RelatedItems> filteredItems = relatedItems;
                // Nulling the cache makes getRelatedItems copy the foreign collection again; the
                // filtered list is restored right after.
                relatedItems = null;
                showedItem = getRelatedItem(getItemIdToShow());
                relatedItems = filteredItems;
            }
        }

        if (showedItem == null && getRelatedItems().size() > 0) {
            showedItem = getRelatedItems().get(0);
        }

        return showedItem;
    }

    /**
     * Counts cached items flagged read later; an empty list gives 0.
     */
    public int readLaterCount() {
        List<RelatedItems> items = getRelatedItems();
        int count = 0;
        if (items != null && items.size() != 0) {
            for (RelatedItems item : items) {
                if (item.isReadLater())
                    count++;
            }
        }
        return count;
    }
}
