package com.solreto.comparator;

import com.solreto.content.Publication;

import java.util.Comparator;
import java.util.Date;

public class PublicationComparator implements Comparator<Publication> {

	/**
	 * Newest last_published_at comes first. If either date is null, the pair compares equal.
	 */
	public int compare(Publication movie1, Publication movie2) {
		int i=0;
        Date rank1 = movie1.getLast_published_at();
        Date rank2 = movie2.getLast_published_at();
      
        if (rank1 != null && rank2 != null)
        	if(rank1.after(rank2)) i=-1; 
        	else if(rank1.before(rank2)) i=1;
        return i;
    }
}
