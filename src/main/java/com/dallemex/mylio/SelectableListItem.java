/*
 * Pairs an item of any type with a selected flag that is fixed at construction; the class offers
 * no way to change it.
 */
package com.dallemex.mylio;

public class SelectableListItem<T> {
    private final T mItem;
    private boolean mIsSelected;

    public SelectableListItem(T item, boolean selected) {
        mItem = item;
        mIsSelected = selected;
    }

    public T getItem() {
        return mItem;
    }

    public boolean isSelected() {
        return mIsSelected;
    }
}
