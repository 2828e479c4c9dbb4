// Stand-in for a Play services internal type used by the bundled zzhd.java: an iterator that cannot remove.
package com.google.android.gms.internal.auth;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReadOnlyIterator implements Iterator<String> {
    private final zzhd list;
    private int index;

    public ReadOnlyIterator(zzhd list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public String next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return list.get(index++);
    }
}
