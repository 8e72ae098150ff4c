package com.renvolia.framework.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renvolia.framework.controller.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List adapter over an array of items. Subclasses inflate their own rows in getView and fill them
 * in setView; a null array gives an empty list.
 */
public class ItemAdapter extends ArrayAdapter<Object> {

    protected MainApplication app = MainApplication.getInstance();

    public ItemAdapter(Context context, int resource, Object[] items) {
        super(context, resource, items != null ? new ArrayList<Object>(Arrays.asList(items)) : new ArrayList<Object>());
    }

    /**
     * Fills the row view of the item at this position.
     */
    public void setView(int position, View view) {
    }
}
