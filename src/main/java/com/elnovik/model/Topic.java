/*
 * ORMLite table row for a topic: a name, an integer type and a locale string. The database
 * generates the id on insert; it has a getter but no setter, so only ORMLite sets it, using the
 * no-argument constructor when reading rows.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Topic {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String topicName;

    @DatabaseField
    private int topicType;

    @DatabaseField
    private String locale;

    public Topic() {
    }

    public int getId() {
        return id;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
