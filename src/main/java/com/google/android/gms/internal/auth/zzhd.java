/*
 * Exposes a delegate as a List of String: size and zzg pass straight through to the delegate, get
 * casts the delegate to zzfd and the element to String, and zze returns this wrapper itself.
 * Inherited add and set throw UnsupportedOperationException.
 */
package com.google.android.gms.internal.auth;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public final class zzhd extends AbstractList<String> implements RandomAccess, zzfe {
    private final zzfe delegate;

    public zzhd(zzfe zzfe) {
        this.delegate = zzfe;
    }

    static zzfe unwrap(zzhd zzhd) {
        return zzhd.delegate;
    }

    /**
     * Throws ClassCastException if the delegate is not a zzfd or the element is not a String.
     */
    public final String get(int i) {
        return (String) ((zzfd) this.delegate).get(i);
    }

    public final Iterator<String> iterator() {
        return new ReadOnlyIterator(this);
    }

    public final ListIterator<String> listIterator(int i) {
        return new ReadOnlyListIterator(this, i);
    }

    public final int size() {
        return this.delegate.size();
    }

    public final List<?> zzg() {
        return this.delegate.zzg();
    }

    public final zzfe zze() {
        return this;
    }
}
