package com.melvira.emphealth.views.treeView;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

/**
 * An adapter of a TreeView, which can also fill a header row with the group at the top.
 */
public abstract class BaseTreeViewAdapter extends BaseExpandableListAdapter {
    protected TreeView mTreeView;

    public BaseTreeViewAdapter(TreeView treeView) {
        mTreeView = treeView;
    }

    /** Shows the group at the given position in the header, at the given alpha (0 to 255). */
    public abstract void updateHeader(View header, int groupPosition, int childPosition, int alpha);
}
