package com.cyvanor.soldanor.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of plain text items for the spinners and lists of the screens. It keeps its own copy
 * of the items, so they can be cleared and added to later.
 */
public class TextAdapter<T> extends ArrayAdapter<T> {
    public TextAdapter(Context context, int resource, List<T> items) {
        // The items are copied, so clear and add on this adapter never change the caller's list
        // and still work when that list is fixed-size.
        super(context, resource, new ArrayList<>(items));
    }
}
