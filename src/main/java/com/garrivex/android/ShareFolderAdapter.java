/*
 * Fills a list view from ShareFolderItem entries, drawing invitations and shared folders as folder
 * rows and every other type as a section header. getItemViewType sorts each position into one of
 * two layouts, getViewTypeCount reports that there are two, and getView reuses a recycled row when
 * its tag holds the holder for the matching layout, otherwise inflating a new one. Invitation rows
 * show the inviter and a "more" button. That button stores the row's position in the hosting
 * SharingActivity and then opens the given QuickAction, so the context passed in must be that
 * activity.
 */
package com.garrivex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShareFolderAdapter extends ArrayAdapter<Object> {
    /**
     * Must equal the number of distinct values getItemViewType can return (TYPE_ITEM and
     * TYPE_SEPARATOR), because the list keeps one recycle pool per view type.
     */
    private static final int TYPE_MAX_COUNT = 2;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private LayoutInflater mInflater;
    private Context mContext;
    private List<ShareFolderItem> mFolders;
    private QuickAction mInvitationQA;

    public ShareFolderAdapter(Context context, final List objects, QuickAction quickAction) {
        super(context, R.layout.file_list_item, objects);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Unchecked cast of the same list given to the superclass, so every element must be a
        // ShareFolderItem or the get calls below throw ClassCastException.
        mFolders = (List<ShareFolderItem>) objects;
        mInvitationQA = quickAction;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 1 and 2 become TYPE_ITEM, and any other value becomes TYPE_SEPARATOR; for example
        // an item built with TYPE_INVITATION_SEPARATOR (3) is drawn with the header layout.
        return ((mFolders.get(position).getType() != ShareFolderItem.TYPE_INVITATION
                &&
                mFolders.get(position).getType() != ShareFolderItem.TYPE_SHARE_FOLDER) ?
                TYPE_SEPARATOR :
                TYPE_ITEM);
    }
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        int type = getItemViewType(position);

        if (type == TYPE_ITEM) {
            ShareFolderAdapter.FileListView flView;
            // The instanceof test makes sure a recycled view from the other layout is never
            // treated as this holder; in that case a fresh row is inflated.
            if ((convertView != null) && (convertView.getTag() instanceof ShareFolderAdapter.FileListView)) {
                flView = (ShareFolderAdapter.FileListView) convertView.getTag();
            } else {
                flView = new ShareFolderAdapter.FileListView();
                // Inflated with a null parent, so the layout parameters of the XML root are not
                // applied to the row.
                convertView = mInflater.inflate(R.layout.file_list_item, null);
                flView.fileSelect = (CheckBox) convertView.findViewById(R.id.fileSelect);
                flView.fileName = (TextView) convertView.findViewById(R.id.filename);
                flView.fileInfo = (TextView) convertView.findViewById(R.id.fileinfo);
                flView.fileIcon = (ImageView) convertView.findViewById(R.id.fileicon);
                flView.more = (ImageView) convertView.findViewById(R.id.btn_more);
                flView.overlay_fav = (ImageView) convertView.findViewById(R.id.overlay_fav);

                // Hidden once at inflation; no branch below shows them again, so recycled rows
                // keep them hidden.
                flView.fileSelect.setVisibility(View.GONE);
                flView.overlay_fav.setVisibility(View.GONE);

                convertView.setTag(flView);
            }

            ShareFolderItem currentFile = mFolders.get(position);
            flView.fileName.setText(currentFile.getFolderName());

            if (currentFile.getType() == ShareFolderItem.TYPE_INVITATION) {
                flView.fileIcon.setImageResource(R.drawable.icon_folder);

                flView.fileInfo.setVisibility(View.VISIBLE);
                flView.fileInfo.setText("Invited by " + currentFile.getInviterName());

                flView.more.setVisibility(View.VISIBLE);
                // A new listener is attached on each bind so the captured position always matches
                // the row now shown, and the position is stored in the activity before the quick
                // action opens.
                flView.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SharingActivity) mContext).setSelectedItem(position);
                        mInvitationQA.show(v);
                    }
                });
            } else {
                // Resets the info text and button because a recycled invitation row may have left
                // them visible.
                flView.fileIcon.setImageResource(R.drawable.icon_folder_share);
                flView.fileInfo.setVisibility(View.GONE);
                flView.more.setVisibility(View.GONE);
            }

            view = convertView;
        } else if (type == TYPE_SEPARATOR) {
            ShareFolderAdapter.SeparatorView sepView;
            if ((convertView != null) && (convertView.getTag() instanceof ShareFolderAdapter.SeparatorView)) {
                sepView = (ShareFolderAdapter.SeparatorView) convertView.getTag();
            } else {
                sepView = new ShareFolderAdapter.SeparatorView();
                convertView = mInflater.inflate(R.layout.sharing_separator_layout, null);
                sepView.separatorName = (TextView) convertView.findViewById(R.id.textView1);
                sepView.numOfInvitations = (TextView) convertView.findViewById(R.id.textView3);
                convertView.setTag(sepView);
            }

            // Only TYPE_INVITATION_SEPARATOR shows the count; every other header type, including
            // TYPE_SHARE_FOLDER_SEPARATOR, gets the shared-folder title.
            if (mFolders.get(position).getType() == ShareFolderItem.TYPE_INVITATION_SEPARATOR) {
                sepView.separatorName.setText(R.string.sharing_invitation);
                sepView.numOfInvitations.setVisibility(View.VISIBLE);
                // Concatenating with an empty string turns the count into text; passing the int
                // directly would call the setText overload that looks it up as a string resource
                // id.
                sepView.numOfInvitations.setText(""+mFolders.get(position).getNumOfInvitations());
            } else {
                sepView.separatorName.setText(R.string.sharing_share_folder);
                sepView.numOfInvitations.setVisibility(View.GONE);
            }

            view = convertView;
        } else {
            Log.d("ShareFolderAdapter", "unknown type");
        }
        return view;
    }

    /**
     * Row holder kept in the view tag so recycled rows skip the findViewById lookups.
     */
    protected static class FileListView {
        protected CheckBox fileSelect;
        protected TextView fileName;
        protected TextView fileInfo;
        protected ImageView fileIcon;
        protected ImageView more;
        protected ImageView overlay_fav;
    }

    protected static class SeparatorView {
        protected TextView separatorName;
        protected TextView numOfInvitations;
    }
}
