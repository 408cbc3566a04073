package com.melvira.emphealth.views.treeView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The grouped list of workouts: one group per date, the workouts of that date as its children.
 */
public class TreeView extends ExpandableListView {
    public TreeView(Context context) {
        super(context);
    }

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Collapses every group, so no expanded group shows children of a list that has just changed.
     */
    public void collapseAll() {
        if (getExpandableListAdapter() == null) return;
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
            collapseGroup(i);
        }
    }
}
