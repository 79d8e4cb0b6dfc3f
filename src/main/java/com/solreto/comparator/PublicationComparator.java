/*
 * Orders publications newest first by last-published date, so a later date sorts earlier. If
 * either date is null, the pair compares as equal and gives 0.
 */
package com.solreto.comparator;

import com.solreto.content.Publication;

import java.util.Comparator;
import java.util.Date;

public class PublicationComparator implements Comparator<Publication> {

	public int compare(Publication first, Publication second) {
		int i=0;
        Date firstDate = first.getLast_published_at();
        Date secondDate = second.getLast_published_at();
      
        if (firstDate != null && secondDate != null)
        	if(firstDate.after(secondDate)) i=-1; 
        	else if(firstDate.before(secondDate)) i=1;
        return i;
    }
}
