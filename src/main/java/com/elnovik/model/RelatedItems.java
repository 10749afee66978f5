/*
 * Maps a news item with ORMLite: scalar columns in its own table, a foreign link to its Clusters
 * row and a foreign collection of Images rows. It also keeps two in-memory values that are not
 * persisted, clusterID and a lazily built Photo. getMoreImageNames builds display data from a name
 * list or from the image collection. getPhoto builds it through LargestImageFromCluster, and
 * durationSeconds decides the resulting photo type.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.utilities.LargestImageFromCluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class RelatedItems implements Serializable {
    private static final long serialVersionUID = 1L;

    public int getClusterID() {
        return clusterID;
    }

    public void setClusterID(int clusterID) {
        this.clusterID = clusterID;
    }

    /**
     * Has no annotation, so ORMLite does not store it. When it is set, it takes priority over
     * moreImages.
     */
    public List<String> moreImageNames;

	/**
	 * Returns moreImageNames as is when present. Otherwise it builds a fresh list from moreImages
	 * on every call. It returns null when both are null.
	 */
	public List<String> getMoreImageNames() {

		List<String> moreImageNameList = null;
		if (moreImageNames != null) {
			moreImageNameList = moreImageNames;
		} else if (moreImages != null) {
			moreImageNameList = new ArrayList<String>();
			for (Images image : moreImages) {
				moreImageNameList.add(image.getImage());
			}
		}

		return moreImageNameList;
	}

    /*id of cluster this item belongs to*/
    private int clusterID;

    /**
     * The database assigns this on insert, so it is 0 on an item that has not been saved yet.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public long itemID;
    @DatabaseField
    public String title;
    @DatabaseField
    public String uri;
    @DatabaseField
    public long publicationDate;
    @DatabaseField
    public String thumbnailUrl;
    @DatabaseField
    public String associatedSource;
    @DatabaseField
    private boolean isReadLater;
    @DatabaseField
    public String previewText;
    /**
     * Duration of the video in seconds; 0 for ordinary items.
     */
    @DatabaseField
    public int durationSeconds;

    /**
     * ORMLite fills this from Images rows whose foreign field points at this item. It stays null
     * on an item built in code.
     */
    @ForeignCollectionField
    public ForeignCollection<Images> moreImages;

    /**
     * foreignAutoRefresh loads the full Clusters row whenever this item is queried, not just its
     * id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Clusters clusters;

    /**
     * Was source that provided this RelatedItem read
     */
    @DatabaseField
    public boolean isSourceRead;

    public long getItemID() {
        return itemID;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public long getPublicationDate() {
        return publicationDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAssociatedSource() {
        return associatedSource;
    }

    public String getPreviewText() {
        return previewText;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }



    public void setClusters(Clusters mClusters) {
        clusters = mClusters;
    }

    public Clusters getClusters() {
        return clusters;
    }

    public boolean isSourceRead() {
        return isSourceRead;
    }

    public void setSourceRead(boolean isSourceRead) {
        this.isSourceRead = isSourceRead;
    }

    public int getId() {
        return id;
    }

    public boolean isVideo() {

        return getDurationSeconds() > 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Cached result of updatePhoto, not persisted. getPhoto fills it on first use.
     */
    private Photo photo;

    public Photo getPhoto() {
        if (photo == null) {
            updatePhoto();
        }
        return photo;
    }

    /**
     * Rebuilds the photo from the largest image that LargestImageFromCluster finds for this item.
     * Call it after the image data changes, because getPhoto otherwise keeps returning the cached
     * one.
     */
    public void updatePhoto() {
        LargestImageFromCluster.ImageDetails imageDetails = new LargestImageFromCluster().getLargestImageFromItem(this);

        photo = new Photo(imageDetails.getImageUrl());
        photo.setType(getDurationSeconds(), imageDetails.getWidth(), imageDetails.getHeight());
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }
}
