/*
 * Builds a list dialog from rows added in order, each a title, an icon resource and a
 * caller-chosen id kept at the same index of three parallel lists. createMenu wraps the titles in
 * an adapter that puts each row's icon to the left of its text, and the dialog's click maps the
 * tapped position back to that row's id for the listener. The listener must be set before a row is
 * tapped.
 */
package com.misatix.android.get2cloudsx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu dialog of rows with an icon and a title. A tap on a row hands the row's id to the
 * listener and closes the dialog.
 */
public class IconContextMenu {

    public interface IconContextMenuOnClickListener {
        void onClick(int menuId);
    }

    private final Activity mActivity;
    private final ArrayList<String> mTitles = new ArrayList<>();
    private final ArrayList<Integer> mIcons = new ArrayList<>();
    private final ArrayList<Integer> mIds = new ArrayList<>();
    private IconContextMenuOnClickListener mListener;

    public IconContextMenu(Activity activity) {
        mActivity = activity;
    }

    // The flag is not used by this menu.
    public void addItem(int titleRes, int iconRes, int id, boolean unused) {
        addItem(mActivity.getString(titleRes), iconRes, id);
    }

    public void addItem(String title, int iconRes, int id) {
        mTitles.add(title);
        mIcons.add(iconRes);
        mIds.add(id);
    }

    public int size() {
        return mIds.size();
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        mListener = listener;
    }

    /**
     * An empty title shows no title. themeResId 0 is the default dialog theme.
     */
    public Dialog createMenu(String title, int themeResId) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, mTitles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The icon is looked up by the same position as the title, so mIcons and mTitles
                // must stay the same length; the padding of 16 is in pixels between icon and text.
                row.setCompoundDrawablesWithIntrinsicBounds(mIcons.get(position), 0, 0, 0);
                row.setCompoundDrawablePadding(16);
                return row;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, themeResId)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onClick(mIds.get(which));
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
