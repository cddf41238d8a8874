// Stand-in for Play services' com.google.android.gms.wearable.DataEventBuffer: never delivered here.
package com.google.android.gms.wearable;

import java.util.Collections;
import java.util.Iterator;

public class DataEventBuffer implements Iterable<DataEvent> {
    @Override
    public Iterator<DataEvent> iterator() {
        return Collections.emptyIterator();
    }
}
