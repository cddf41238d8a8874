// Stand-in for Play services' com.google.android.gms.wearable.DataItem.
package com.google.android.gms.wearable;

/**
 * Empty here, while Play services' DataItem gives the item's uri and data.
 */
public interface DataItem {
}
