/*
 * Builds and shows a popup menu of icon-and-label actions for one kind of list item. The
 * constructor inflates the menu layout, picks a pair of name and icon arrays by type, and adds one
 * clickable item per entry, all sharing the caller's listener. show() wraps that layout in a
 * PopupWindow and places it relative to an anchor view. The popup lives in a static field, so only
 * one menu is tracked at a time across all instances, and the static dismiss() can close it from
 * anywhere.
 */
package com.garrivex.android;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Quick action that allows user to choose an action for selected files of different types.
 * 
 *
 */
public class QuickAction {
	private static final String LOG_TAG = "QuickAction";
	/**
	 * setMenu() matches these values; any other value, including TYPE_FILE, falls back to the file
	 * menu.
	 */
	static final int TYPE_FILE = 1;
	static final int TYPE_DIRECTORY = 2;
	static final int TYPE_FAVORITE = 3;
	static final int TYPE_CANCEL_UPLOAD = 4;
	static final int TYPE_SHARE_FOLDERS = 5;
	static final int TYPE_SHARE_LINKS = 6;
	static final int TYPE_RETRY_UPLOAD = 7;
	private LayoutInflater mInflater;
	private ViewGroup mLayout, mMenu;
	/**
	 * Shared by all instances: show() dismisses a still-showing popup before replacing it, and the
	 * overridden dismiss() resets this to null so later checks see no popup.
	 */
	static PopupWindow pop;
	private int type, screenHeight;
	private View.OnClickListener mOnClickListener;

	/**
	 * Each NAME array pairs by index with the ICON array of the same menu, and the pair must have
	 * equal length because setMenu() reads icons[i] for every index of names.
	 */
	private static final int[] DIR_QA_NAME = { 
		R.string.menu_share,
		R.string.menu_rename,
		R.string.menu_remove};
	private static final int[] DIR_QA_ICON= { 
		R.drawable.quick_action_icon_share, 
		R.drawable.quick_action_icon_rename,
		R.drawable.quick_action_icon_remove};
	private static final int[] FILE_QA_NAME = { 
		R.string.menu_share,
		R.string.menu_rename,
		R.string.menu_remove, 
		R.string.menu_download,
		R.string.menu_favorites};
	private static final int[] FILE_QA_ICON = {
		R.drawable.quick_action_icon_share,
		R.drawable.quick_action_icon_rename,
		R.drawable.quick_action_icon_remove,
		R.drawable.quick_action_icon_download,
		R.drawable.quick_action_icon_fav};
	private static final int[] FAVORITE_QA_NAME = {
		R.string.menu_remove_favorite};
	private static final int[] FAVORITE_QA_ICON = {
		R.drawable.quick_action_icon_remove};
	private static final int[] UPLOAD_CANCEL_QA_NAME = {
		R.string.menu_remove};
	private static final int[] UPLOAD_CANCEL_QA_ICON = {
		R.drawable.quick_action_icon_remove};
	private static final int[] SHARE_FOLDERS_QA_NAME = {
		R.string.sharing_folders_accept,
		R.string.sharing_folders_decline};
	private static final int[] SHARE_FOLDERS_QA_ICON = {
		R.drawable.quick_action_icon_accept,
		R.drawable.quick_action_icon_decline};
	private static final int[] SHARE_LINKS_QA_NAME = {
		R.string.sharing_links_share,
		R.string.sharing_links_remove_link};
	private static final int[] SHARE_LINKS_QA_ICON = {
		R.drawable.quick_action_icon_share,
		R.drawable.quick_action_icon_remove};
	private static final int[] UPLOAD_RETRY_QA_NAME = {
		R.string.menu_retry};
	private static final int[] UPLOAD_RETRY_QA_ICON = {
		R.drawable.quick_action_icon_retry};
	
	public QuickAction(Context context, View.OnClickListener listener, int type) {
		mInflater = LayoutInflater.from(context);
		mLayout = (ViewGroup) mInflater.inflate(R.layout.quick_action_layout,
				null);
		mMenu = (ViewGroup) mLayout.findViewById(R.id.quick_action);
		this.type = type;
		mOnClickListener = listener;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Pixel height of the default display, read once here and used by show() to choose where
		// the menu goes.
		screenHeight = wm.getDefaultDisplay().getHeight();
		setMenu();
	}

	private void setMenu() {
		int[] names, icons;
		if (this.type == TYPE_DIRECTORY) {
			names = DIR_QA_NAME;
			icons = DIR_QA_ICON;
		} else if (this.type == TYPE_FAVORITE) {
			names = FAVORITE_QA_NAME;
			icons = FAVORITE_QA_ICON;
		} else if (this.type == TYPE_CANCEL_UPLOAD) {
			names = UPLOAD_CANCEL_QA_NAME;
			icons = UPLOAD_CANCEL_QA_ICON;
		} else if (this.type == TYPE_SHARE_FOLDERS) {
			names = SHARE_FOLDERS_QA_NAME;
			icons = SHARE_FOLDERS_QA_ICON;
		} else if (this.type == TYPE_SHARE_LINKS) {
			names = SHARE_LINKS_QA_NAME;
			icons = SHARE_LINKS_QA_ICON;
		} else if (this.type == TYPE_RETRY_UPLOAD) {
			names = UPLOAD_RETRY_QA_NAME;
			icons = UPLOAD_RETRY_QA_ICON;
		}else {// default
			names = FILE_QA_NAME;
			icons = FILE_QA_ICON;
		}
		for (int i = 0; i < names.length; i++) {
			TextView item = (TextView) mInflater.inflate(
					R.layout.quick_action_item, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
			item.setLayoutParams(params);
			item.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
			item.setText(names[i]);
			// The view id is the item's string resource id, so the shared click listener can tell
			// actions apart by comparing getId() with those resource ids.
			item.setId(names[i]);
			item.setFocusable(true);
			item.setOnClickListener(mOnClickListener);
			mMenu.addView(item);
		}
		
	}
	/**
	 * @param anchor can be any view. it is used to gain location.
	 */
	public void show(final View anchor) {
		Log.v(LOG_TAG, "show start;");
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}

		pop = new PopupWindow(mLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT){

			@Override
			public void dismiss() {
				super.dismiss();
				pop = null;
			}
		};

		// PopupWindow needs a background drawable for touches outside it and the back key to reach
		// its dismissal handling.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(false);
		pop.setFocusable(true);
		pop.setAnimationStyle(0);
		
		// Touches outside the popup close it and are consumed; every other event returns false and
		// is handled normally.
		pop.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
					return true;
				}
				return false;
			}
		});

		// Undoes the anchor.setSelected(true) made before showing, whichever way the popup is
		// closed.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				Log.v(LOG_TAG, "pop onDismiss");
				anchor.setSelected(false);
			}
		});
		
		int [] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		int anchorY = loc[1];
		int anchorH = anchor.getMeasuredHeight();
		// keep the anchor highlighted while the menu is open
		anchor.setSelected(true);

		// With screenHeight 1280 and anchorH 100, an anchor at y < 1080 or y > 1180 gets a
		// drop-down below it; at y = 1100 the menu is instead placed at y = 1000, one anchor
		// height above the anchor's top.
		if (anchorY < screenHeight - anchorH * 2 || anchorY > screenHeight - anchorH){
			Log.v(LOG_TAG, "show; showAsDropDown");
			pop.showAsDropDown(anchor);
		}
		else {
			pop.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, anchorY-anchorH);
		}
		
		Log.v(LOG_TAG, "show end;");
	}
	
	/**
	 * Closes whichever popup is current; an IllegalArgumentException from the window is logged
	 * instead of reaching the caller.
	 */
	public static void dismiss() {
		if (pop != null) {
			try {
				pop.dismiss();
			}
			catch (IllegalArgumentException iae) {
				Log.e(LOG_TAG, "dismiss unexpected error; "+iae.getMessage());
			}
			Log.v(LOG_TAG, "dismiss end;");
		}
	}
}
