/*
 * Holds a search result through getters only: the user's query, a result count and the
 * RelatedItems found; the count is its own field, not derived from the list size.
 */
package com.elnovik.model;

import java.io.Serializable;
import java.util.List;

public class SearchArticleModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userQuery;
    private int resultsCount;
    private List<RelatedItems> results;

    public String getUserQuery() {
        return userQuery;
    }

    public int getResultsCount() {
        return resultsCount;
    }

    public List<RelatedItems> getResults() {
        return results;
    }
}
