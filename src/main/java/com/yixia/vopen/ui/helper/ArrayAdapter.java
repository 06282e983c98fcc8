/*
 * Base list adapter that holds items in an ArrayList and keeps a LayoutInflater taken from the
 * given context; subclasses supply getView. The ArrayList constructor keeps the caller's list
 * itself, while the varargs, List and Collection constructors copy items into a new list. No
 * mutator here calls notifyDataSetChanged, so callers must call it after changing items.
 */
package com.yixia.vopen.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 基础适配器
 * 列表缺省状态，提供简单的初始化方式
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

    protected ArrayList<T> mObjects;

    protected LayoutInflater mInflater;

    public ArrayAdapter(Context context, ArrayList<T> data) {
        // A null list becomes empty; otherwise the caller's list is kept, so later changes to it
        // show in the adapter.
        this.mObjects = data == null ? new ArrayList<T>() : data;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayAdapter(Context context, T... data) {
        this.mObjects = new ArrayList<T>();
        this.mObjects.addAll(Arrays.asList(data));
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayAdapter(Context context, List<T> result) {
        this.mObjects = new ArrayList<T>();
        if (result != null)
            this.mObjects.addAll(result);

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayAdapter(Context context, Collection<T> result) {
        this.mObjects = new ArrayList<T>();
        if (result != null)
            this.mObjects.addAll(result);

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mObjects.size();
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    
    public void add(T object) {
        mObjects.add(object);
    }

    public void addAll(T... collection) {
        ArrayList<T> gather = mObjects;
        for (T t : collection)
            gather.add(t);
        mObjects = gather;
    }

    public void addAll(Collection<? extends T> collection) {
        mObjects.addAll(collection);
    }

    public void clear() {
        mObjects.clear();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public final ArrayList<T> getAll() {
        return mObjects;
    }
}
