/*
 * Lets callers reload a list and tell it that its data has changed.
 */
package com.yixia.vopen.ui.base.fragment;

public interface IListObservable {
    void refresh();

    void notifyDataSetChanged();
}
