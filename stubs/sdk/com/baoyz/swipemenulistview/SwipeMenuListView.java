// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry serves.
// Instead of a swipe, a long press on a row opens its menu as a list dialog.
package com.baoyz.swipemenulistview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return showMenu(position);
            }
        });
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    private boolean showMenu(final int position) {
        if (mMenuCreator == null) {
            return false;
        }
        final SwipeMenu menu = new SwipeMenu();
        mMenuCreator.create(menu);
        String[] titles = new String[menu.getMenuItems().size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = menu.getMenuItems().get(i).getTitle();
        }
        new AlertDialog.Builder(getContext()).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOnMenuItemClickListener != null) {
                    // The listener's return value is ignored, and the dialog closes after any
                    // choice. In the library, returning true keeps the swiped menu open.
                    mOnMenuItemClickListener.onMenuItemClick(position, menu, which);
                }
            }
        }).show();
        return true;
    }
}
