/*
 * Fills a list with rows that show an OptionItem's icon and text, using the option_select_view
 * layout. The list passed to the constructor is kept and read directly: getCount is its size and
 * getView reads its elements as OptionItem. getItem always returns null and getItemId 0, so
 * callers must use their own list to find the chosen entry. Each inflated row keeps an
 * OptionItemView holder in its tag, so recycled rows skip the findViewById lookups.
 */
package com.garrivex.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class OptionSelectAdapter extends ArrayAdapter<Object> {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<OptionItem> mListItems;
	
	protected static class OptionItemView {
		protected ImageView itemIcon;
		protected TextView itemInfo;
	}
	
	public static class OptionItem {
	    public final String mText;
	    public final Drawable mIcon;

	    public OptionItem(String text, Drawable icon) {
	        mText = text;
	        mIcon = icon;
	    }
	    
	    public Drawable GetIcon() {
	    	return mIcon;
	    }
	    
	    public String GetInfo() {
	    	return mText;
	    }
	    
	    @Override
	    public String toString() {
	        return mText;
	    }
	}
	
	public OptionSelectAdapter(Context context, List objects) {
		
		super(context, R.layout.option_select_view, objects);
		
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// The raw list is stored as List<OptionItem>; an element of another type fails with
		// ClassCastException when getView reads it.
		mListItems = objects;
			
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}
	
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		OptionItemView itemView;
		// A new row is inflated only when the list view offers no recycled one.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.option_select_view, null);
			itemView = new OptionItemView();

			itemView.itemIcon = (ImageView)rowView.findViewById(R.id.imageView1);
			itemView.itemInfo = (TextView)rowView.findViewById(R.id.textView1);
			rowView.setTag(itemView);
			
		} else {
			// A recycled row already carries its holder in the tag, set when it was first
			// inflated.
			itemView = (OptionItemView)rowView.getTag();
		}
		
		OptionItem curItem = mListItems.get(position);
		itemView.itemInfo.setText(curItem.GetInfo());
		itemView.itemIcon.setImageDrawable(curItem.GetIcon());
		return rowView;
		
	}
	
}
