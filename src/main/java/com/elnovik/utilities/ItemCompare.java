/*
 * Orders RelatedItems by ascending item ID through a single shared instance, alongside two small
 * numeric helpers.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.Comparator;

public class ItemCompare implements  Comparator<RelatedItems>{
    public final static ItemCompare instance = new ItemCompare();

    @Override
    public int compare(RelatedItems lhs, RelatedItems rhs) {    	
    	return (int)(lhs.getItemID() - rhs.getItemID());
    }
    
    private ItemCompare(){}
    
    private int getCountTransformed(String source){
    	Integer value;
    	// A source with no stored count counts as 0.
    	if((value =  SharedPreference.getHitSourcesCount(source)) == null){
    		value = new Integer(0);
		}
    	return value.intValue();
    }

    //floor of the natural logarithm of the rank
    protected int rankTransform(int originalRank){
    	// For example, rank 20 gives ln ≈ 2.996, so 2; rank 1 gives 0.
    	return (int)Math.floor(Math.log(originalRank));
    }
}
