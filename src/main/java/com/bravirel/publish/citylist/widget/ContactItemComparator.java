/*
 * Orders contact items by their index string, placing items with no index before the rest.
 */
package com.bravirel.publish.citylist.widget;

import java.util.Comparator;

public class ContactItemComparator implements Comparator<ContactItemInterface> {
	public int compare(ContactItemInterface lhs, ContactItemInterface rhs) {
        // Two null keys compare equal; a single null key sorts first.
        if(lhs.getItemForIndex() != null && rhs.getItemForIndex() != null)
            return lhs.getItemForIndex().compareTo(rhs.getItemForIndex());
        else if(lhs.getItemForIndex() == null && rhs.getItemForIndex() == null)
            return 0;
        else
            return lhs.getItemForIndex() == null ? -1 : 1;
    }
}
