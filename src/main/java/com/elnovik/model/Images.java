/*
 * ORMLite table row holding one image string and a foreign link to a RelatedItems row, stored as
 * that row's id; the id is generated on insert and the empty constructor lets ORMLite rebuild
 * rows.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Images implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String image;

    @DatabaseField(foreign = true)
    private RelatedItems relatedItems;

    public Images() {
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRelatedItem(RelatedItems relatedItems) {
        this.relatedItems = relatedItems;
    }
}
