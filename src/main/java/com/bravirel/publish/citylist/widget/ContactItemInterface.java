/*
 * Contract for list items: index key, display text and display ID.
 */
package com.bravirel.publish.citylist.widget;

public interface ContactItemInterface {
    public String getItemForIndex();
    public String getDisplayInfo();
    public int getDisplayID();
}
