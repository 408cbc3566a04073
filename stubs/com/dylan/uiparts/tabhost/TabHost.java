// Replacement for the author's helper library com.dylan.uiparts: the main screen's tab host (tabs in @android:id/tabs, contents in @android:id/tabcontent), whose tab content slides in when the tab changes.
package com.dylan.uiparts.tabhost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Works as the framework's TabHost does for the calls the app makes: setup(), then addTab() with
 * an indicator view and the id of a content view; the current tab's content alone is visible.
 */
public class TabHost extends FrameLayout {
    public interface OnTabChangeListener {
        void onTabChanged(String tabId);
    }

    public class TabSpec {
        private final String tag;
        private View indicator;
        private int contentId;

        private TabSpec(String tag) {
            this.tag = tag;
        }

        public TabSpec setIndicator(View view) {
            indicator = view;
            return this;
        }

        public TabSpec setContent(int viewId) {
            contentId = viewId;
            return this;
        }
    }

    private final List<TabSpec> tabSpecs = new ArrayList<>();
    private TabWidget tabWidget;
    private FrameLayout tabContent;
    private OnTabChangeListener listener;
    private int currentTab = -1;
    private int switchWidth = 0;

    public TabHost(Context context) {
        super(context);
    }

    public TabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        tabWidget = findViewById(android.R.id.tabs);
        tabContent = findViewById(android.R.id.tabcontent);
    }

    public TabSpec newTabSpec(String tag) {
        return new TabSpec(tag);
    }

    public void addTab(TabSpec spec) {
        final int index = tabSpecs.size();
        tabSpecs.add(spec);
        tabWidget.addView(spec.indicator);
        // Replaces the widget's own listener, which reports to the framework's TabHost only.
        spec.indicator.setOnClickListener(v -> setCurrentTab(index));
        View content = contentView(index);
        if (content != null) content.setVisibility(View.GONE);
        if (currentTab == -1) setCurrentTab(0);
    }

    public void setOnTabChangedListener(OnTabChangeListener l) {
        listener = l;
    }

    /** From now on a new tab's content slides in across screenWidth pixels, from the side of the tab. */
    public void initSwitchAnimation(int screenWidth) {
        switchWidth = screenWidth;
    }

    public void setCurrentTab(int index) {
        if (index < 0 || index >= tabSpecs.size() || index == currentTab) return;
        int previous = currentTab;
        View old = contentView(previous);
        if (old != null) old.setVisibility(View.GONE);
        currentTab = index;
        tabWidget.setCurrentTab(index);
        View content = getCurrentView();
        if (content != null) {
            content.setVisibility(View.VISIBLE);
            if (switchWidth > 0 && previous >= 0) {
                TranslateAnimation slide = new TranslateAnimation(index > previous ? switchWidth : -switchWidth, 0, 0, 0);
                slide.setDuration(250);
                content.startAnimation(slide);
            }
        }
        if (listener != null) listener.onTabChanged(tabSpecs.get(index).tag);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public View getCurrentView() {
        return contentView(currentTab);
    }

    public TabWidget getTabWidget() {
        return tabWidget;
    }

    private View contentView(int index) {
        if (index < 0 || index >= tabSpecs.size() || tabContent == null) return null;
        return tabContent.findViewById(tabSpecs.get(index).contentId);
    }
}
