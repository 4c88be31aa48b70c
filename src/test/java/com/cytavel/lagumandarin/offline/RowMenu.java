/*
 * A RoboMenu that also satisfies ContextMenu, so ScreenTest can hand it to a row holder's
 * onCreateContextMenu and then find the added items by their group id. Header calls only record
 * the title; icons and header views are accepted and dropped.
 */
package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.fakes.RoboMenu;

/** A row's context menu as a test builds it, to pick its items by group. */
class RowMenu extends RoboMenu implements ContextMenu {
    private final Context context;
    CharSequence header;

    RowMenu(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns the first item in the group, or null when none was added; tests use null to check
     * that the row left an item out.
     */
    MenuItem group(int group) {
        for (int i = 0; i < size(); i++) {
            if (getItem(i).getGroupId() == group) {
                return getItem(i);
            }
        }
        return null;
    }

    @Override
    public ContextMenu setHeaderTitle(int titleRes) {
        // Resolves the resource at once, so header always holds text whichever overload the row
        // calls.
        header = context.getString(titleRes);
        return this;
    }

    @Override
    public ContextMenu setHeaderTitle(CharSequence title) {
        header = title;
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(int iconRes) {
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(Drawable icon) {
        return this;
    }

    @Override
    public ContextMenu setHeaderView(View view) {
        return this;
    }

    @Override
    public void clearHeader() {
        header = null;
    }
}
