package com.garrivex.android;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Row adapter for the favorite list. It supports an edit mode with check boxes, and a "more"
 * button that opens a QuickAction.
 */
public class FavoriteListAdapter extends ArrayAdapter<Object> {

 //-------------------------------------------------------------------------
 //private variables
 //-------------------------------------------------------------------------
  private static final String TAG = "FavoriteListAdapter";

  private LayoutInflater mInflater;
  private QuickAction favoriteQA;
  private boolean mbEnableEditMode = false;
  private int mSelectedItem = 0;
  private List<FavoriteListItem> mFavItems;   //   contain all items in fav list
  /**
   * Holds row positions, not ids; nothing here shifts them when mFavItems changes.
   */
  private Set<Integer> mnSelFilesPosSet;      // contain positions of selected items
  Handler mHandler = new Handler();

 //-------------------------------------------------------------------------
 // public methods
 //-------------------------------------------------------------------------

  public FavoriteListAdapter(Context context, List obj, QuickAction favQuickAction) {
	   super(context,R.layout.file_list_item,obj);
	   mInflater = LayoutInflater.from(context);
	   // Keeps the caller's list itself; getCount and getView read it directly.
	   mFavItems = obj;
	   favoriteQA = favQuickAction;

	   // init selected item set
	   mnSelFilesPosSet = new HashSet<Integer>();
  }

  /**
   * Returns the live set, so changes made by the caller affect the check boxes.
   */
  public Set<Integer> getSelFilesPos() {
      return mnSelFilesPosSet;
  }

  public void clearSelFilesPos() {
      mnSelFilesPosSet.clear();
  }

  /**
   * Only getView reads this flag, so rows change only when they are redrawn.
   */
  public void setEditMode(boolean bEnable) {
      mbEnableEditMode = bEnable;
  }

  /**
   * Position whose "more" button was last clicked; it is 0 until a click happens.
   */
  public int getSelectedItem() {
      return mSelectedItem;
  }

  @Override
  public int getCount() {
      return mFavItems.size();
  }

  @Override
  public Object getItem(int arg0) {
      // Always null; callers get items from their own list by position.
      return null;
  }

  @Override
  public long getItemId(int arg0) {
      return 0;
  }

  // create a new View for each item referenced by the Adapter
  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
      Log.d(TAG, "getView; position="+position);
      // A ViewHolder keeps references to children views to avoid unneccessary calls
      // to findViewById() on each row.
      FavouriteListView flView = null;

      // When convertView is not null, we can reuse it directly, there is no need
      // to re-inflate it. We only inflate a new View when the convertView supplied
      // by ListView is null.
      View rowView = convertView;
      // A recycled row keeps its old state, so every field, visibility and listener below is set
      // again on each call.
      if (rowView == null) {
          rowView = mInflater.inflate(R.layout.file_list_item, null);

          // Creates a Holder for the child views
          flView = new FavouriteListView();

          flView.fileSelect = (CheckBox)rowView.findViewById(R.id.fileSelect);
          flView.fileName = (TextView)rowView.findViewById(R.id.filename);
          flView.fileInfo = (TextView)rowView.findViewById(R.id.fileinfo);
          flView.fileIcon = (ImageView)rowView.findViewById(R.id.fileicon);
          flView.more     = (ImageView)rowView.findViewById(R.id.btn_more);
          flView.overlay_fav = (ImageView)rowView.findViewById(R.id.overlay_fav);

          // use setTag to associate flView to rowView
          rowView.setTag(flView);
      }
      else {
          // Gets the data repository in the form of a Holder
          flView = (FavouriteListView) rowView.getTag();
      }

      FavoriteListItem curItem = mFavItems.get(position);
      flView.fileName.setText(curItem.getFileName());
      flView.fileInfo.setText(curItem.getLastModifiedTimeAgo() + ", " + curItem.getFileSize());
      flView.fileIcon.setImageResource(curItem.getIconResId());

      // decide Favorite Icon
      switch (curItem.getFavStatus()) {
      // Downloading and pending both show the sync overlay.
      case FavoriteListItem.FAV_STATUS_DOWNLOADING:
          flView.overlay_fav.setImageResource(R.drawable.icon_overlay_sync);
          break;
      case FavoriteListItem.FAV_STATUS_PENDING:
          flView.overlay_fav.setImageResource(R.drawable.icon_overlay_sync);
          break;
      case FavoriteListItem.FAV_STATUS_SYNC:
          flView.overlay_fav.setImageResource(R.drawable.icon_fav4);
          break;
      case FavoriteListItem.FAV_STATUS_DIRTY:
          flView.overlay_fav.setImageResource(R.drawable.icon_overlay_modified);
          break;
      default:
          flView.overlay_fav.setImageResource(R.drawable.icon_overlay_error);
          break;
      }

      // set view to normal status
      if (mbEnableEditMode == true) {
          flView.fileSelect.setChecked(false);
          flView.fileSelect.setVisibility(View.VISIBLE);
          // The "more" menu is turned off while selecting rows.
          flView.more.setEnabled(false);
          // The check box comes from the selection set, so a recycled row does not show another
          // row's check.
          if(mnSelFilesPosSet.contains(position))
              flView.fileSelect.setChecked(true);
          else
              flView.fileSelect.setChecked(false);
      }
      else {
          flView.fileSelect.setVisibility(View.GONE);
          flView.more.setEnabled(true);
      }

      // set more Button onClickListener
      flView.more.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              mSelectedItem = position;
              favoriteQA.show(v);
          }
      });

      // set CheckBox onClickListener
      flView.fileSelect.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mnSelFilesPosSet.contains(position)) {
                // On a Set this is remove(Object), so the int is boxed and removed as a value.
                mnSelFilesPosSet.remove(position);
                Log.d(TAG, "OnClick remove: position"+position);
            }
            else {
                mnSelFilesPosSet.add(position);
                Log.d(TAG, "OnClick add: position"+position);
            }
        }
      });

      return rowView;
  }

  //-------------------------------------------------------------------------
  // Children Views Holder class
  //-------------------------------------------------------------------------
  protected static class FavouriteListView {
      protected CheckBox fileSelect;
      protected TextView fileName;
      protected TextView fileInfo;
      protected ImageView fileIcon;
      protected ImageView more;
      protected ImageView overlay_fav;
  }
}
