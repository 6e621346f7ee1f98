/*
 * Lists the folders of a remote store so the user can pick where uploads go, and lets the user
 * create a folder there. RefreshData clears the list and asks CoreJni.GetFileList for a folder's
 * entries. The answer arrives in TaskComplete, which keeps only the directory rows in source and
 * redraws the list. cur_dir, parent_dir and dir_queue together track the current location, so that
 * getCount, getItem and getView can add an "Up to" row in front while a folder other than the root
 * is shown. createNewFolder passes the typed name to CoreJni.CreateFolder, and that call's
 * completion also comes back through TaskComplete.
 */
package com.garrivex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadServerListAdapter extends ArrayAdapter<Object> {
	/**
	 * Lets the anonymous dialog listener pass the adapter itself to CreateFolder, since a bare
	 * this there would mean the listener.
	 */
	private UploadServerListAdapter this_obj=this;
	private LayoutInflater mInflater;
	private Context mContext;
	final static int TYPE_FILE=0;
	final static int TYPE_DIRECTORY=1;
	/**
	 * Stack of the folders entered on the way down to cur_dir, with the root left out; when it is
	 * not empty, its last entry matches parent_dir.
	 */
	private List<String[]> dir_queue;
	/**
	 * Entry row of the folder shown now, or null at the root.
	 */
	private String[] cur_dir;
	private String[] parent_dir;
	private String[][] source;
	private CoreJni mFunctionContainer;
	private Handler mHandler = new Handler();
	protected class ServerFileItems{
		ImageView thumbnail;
		CheckBox checkbox;
		TextView filename;
		TextView fileinfo;
	}
	/**
	 * Column positions inside each entry row from FileListSource; the type and nsid columns are
	 * decimal strings parsed with Integer where they are used.
	 */
	final private static int SRC_INDEX_NAME=0;
	final private static int SRC_INDEX_PATH=1;
	final private static int SRC_INDEX_SIZE=2;
	final private static int SRC_INDEX_TIME=3;
	final private static int SRC_INDEX_TYPE=4;
	final private static int SRC_INDEX_NSID=5;
	final private static int SRC_INDEX_CACHED_PATH=6;
	final private static int SRC_INDEX_ID=7;
	public UploadServerListAdapter(Context c,CoreJni core_obj) {
		super(c, R.layout.localfilelist_cell);
		mContext = c;
		mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cur_dir=null;
		parent_dir=null;
		dir_queue=new LinkedList<String[]>();
		source=new String[0][];
		mFunctionContainer=core_obj;
		RefreshData(null);
	}
	public boolean CurDirRoot(){
		return cur_dir==null;
	}
	public void MoveToParent (){
		RefreshData(parent_dir);
	}
	public String GetCurDir(){
		return cur_dir==null?"/":cur_dir[SRC_INDEX_PATH];
	}
	private static final String ROOT_DIR="/";
	public int GetCurDirNsid(){
		// The root reports namespace id 0, the same id RefreshData(null) sends with ROOT_DIR.
		return cur_dir==null?0:Integer.parseInt(cur_dir[SRC_INDEX_NSID]);
	}
	public String GetCurDirName(){
		return cur_dir==null?mContext.getString(R.string.upload_default_location_header):cur_dir[SRC_INDEX_NAME];
	}
	
	/**
	 * Whether the user went down or up is judged by path length. Example: at the root, opening /a
	 * sets cur_dir to /a; opening /a/b pushes /a, so parent_dir becomes /a; going back to /a
	 * (length 2 < 4) pops /a into cur_dir, and because the queue is then empty, parent_dir becomes
	 * null. Equal lengths leave the state unchanged, which is what a reload of the same folder
	 * relies on.
	 */
	public void RefreshData(String[] dir){
		// Old rows are dropped at once, so the list stays empty until TaskComplete delivers the
		// new ones.
		source=new String[0][];
		this.notifyDataSetChanged();
		if(dir==null){
			cur_dir=null;
			parent_dir=null;
			dir_queue.clear();
			mFunctionContainer.GetFileList(	this, new FileListSource(), 0, ROOT_DIR, 0);
		}else{
			Log.d("refresh",dir[SRC_INDEX_PATH]);
			if(cur_dir==null){
				cur_dir=dir;
			}else if(cur_dir[SRC_INDEX_PATH].length()<dir[SRC_INDEX_PATH].length()){
				dir_queue.add(cur_dir);
				parent_dir=cur_dir;
				cur_dir=dir;
			}else if(cur_dir[SRC_INDEX_PATH].length()>dir[SRC_INDEX_PATH].length()){
				Log.d("dir queue before remove size",String.valueOf(dir_queue.size()));
				// cur_dir takes the popped entry rather than dir; the two are the same when dir is
				// the current parent.
				cur_dir=dir_queue.remove(dir_queue.size()-1);
				Log.d("dir queue after remove size",String.valueOf(dir_queue.size()));
				if(dir_queue.size()==0){
					parent_dir=null;
				}else{
					parent_dir=dir_queue.get(dir_queue.size()-1);
				}
			}
			Log.d("dir item",String.valueOf(dir_queue.size()));
			mFunctionContainer.GetFileList(	this, new FileListSource(), Integer.valueOf(dir[SRC_INDEX_NSID]), dir[SRC_INDEX_PATH], 0);
		}
		
	}
	@Override
	public int getCount() {
			// One extra leading row serves as the "Up to" entry while a folder below the root is
			// open.
			return cur_dir!=null?source.length+1:source.length;
	}

	@Override
	public Object getItem(int position) {
		position=cur_dir!=null?position-1:position;
		// Under a subfolder, position 0 yields parent_dir, which is null when that parent is the
		// root; passing that null to RefreshData goes back to the root.
		return position<0?parent_dir:source[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		ServerFileItems items;
		if(v==null){
			v=mInflater.inflate(R.layout.localfilelist_cell, null);
			items=new ServerFileItems();
			items.thumbnail=(ImageView)v.findViewById(R.id.imageView1);
			items.checkbox=(CheckBox)v.findViewById(R.id.checkBox1);
			items.filename=(TextView)v.findViewById(R.id.filename);
			items.fileinfo=(TextView)v.findViewById(R.id.fileinfo);
			v.setTag(items);
		}else{
			
			items=(ServerFileItems)v.getTag();
		}
		// Recycled rows still carry the previous icon, checkbox and info state, so each of these
		// is reset before the row is filled.
		items.thumbnail.setImageDrawable(null);
		items.checkbox.setVisibility(View.INVISIBLE);
		items.fileinfo.setVisibility(View.GONE);
		position=cur_dir!=null?position-1:position;
		if(position<0){
			if(parent_dir!=null){
				items.filename.setText("Up to "+parent_dir[SRC_INDEX_NAME]);
			}else{
				items.filename.setText("Up to GarriVex");
			}
			
			v.setEnabled(true);
			items.thumbnail.setImageResource(R.drawable.ic_menu_back);
		}else{
				items.filename.setText(source[position][SRC_INDEX_NAME]);
				if(Integer.valueOf(source[position][SRC_INDEX_TYPE])==TYPE_DIRECTORY){
					v.setEnabled(true);
					items.thumbnail.setImageResource(R.drawable.icon_folder);
				}else{
					// source only ever holds directory rows from TaskComplete, so this disabled
					// file look is not reached by listed data.
					v.setEnabled(false);
				}
		}
		
		return v;
	}
	/**
	 * Returns true as soon as the dialog is shown; the folder is requested only when Create is
	 * pressed, and its result reaches TaskComplete as CREATE_FOLDER.
	 */
	public boolean createNewFolder(final int parentNsid,final String parentPath){

		final EditText editText = new EditText(mContext);
		editText.setSingleLine();
		final InputMethodManager imm=(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_title_new_folder)
			   .setView(editText)
			   .setCancelable(false)
			   .setPositiveButton(R.string.menu_create, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			        	   try{
			        		   mFunctionContainer.CreateFolder(
					        		   this_obj, 
					        		   new FileListSource(), 
					        		   parentNsid, 
					        		   parentPath, 
					        		   editText.getText().toString());
			        	   }catch(Exception e){
			        		   Log.d("createNewFolder", ""+e.getMessage());
			        	   }
			           }
			           
			       }).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			        	   imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			           }
			       });
		Dialog dialog = builder.create();
		
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// The button exists only after show(), so it is disabled here; the watcher below enables
		// it once the name is non-empty.
		final Button tmp_button=((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE);
		tmp_button.setEnabled(false);
		editText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Created here on the UI thread so that the timer task can post the clearing of
				// the tooltip back onto it.
				final Handler handler=new Handler();
				if(McCommon.isPatternValid(s.toString())){
					final Timer tmp=new Timer();
					editText.setError(McCommon.getMsgToolTip(mContext.getString(R.string.invalid_file_name)));
					// clear the error tooltip after one second
					tmp.schedule(new TimerTask(){

						@Override
						public void run() {
							handler.post(new Runnable(){
								@Override
								public void run() {
									editText.setError(null);
								}
							});
							// The timer's thread ends with its one task.
							tmp.cancel();
						}
						
					}, 1000);
					// Strips backslash, slash, colon, asterisk, question mark, angle brackets,
					// pipe and double quote from the name.
					s.replace(0, s.length(), s.toString().replaceAll("[\\\\/:*?<>|\"]", ""));
				}
				if(s.toString().length()==0){
					tmp_button.setEnabled(false);
				}else{
					tmp_button.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			
		});

		
		return true;
	}
	public void TaskComplete(final int returnCode, final int taskType, final Object obj){
		// mHandler was created together with the adapter, so source and the list notification are
		// changed on that thread.
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				if(taskType==TaskId.NAVIGATE_FOLDER){
					if(returnCode==0){
						Log.d("list get", "success");
						FileListSource file_source=(FileListSource)obj;
						ArrayList<String[]> tmp_list=new ArrayList<String[]>();
						for(String[] tmp:file_source.GetInfo()){
							if(Integer.valueOf(tmp[SRC_INDEX_TYPE])==TYPE_DIRECTORY){
								tmp_list.add(tmp);
								Log.d("folder name", tmp[SRC_INDEX_NAME]);
							}
						}
						// Only the directory rows are copied; for example, three entries of which
						// two are folders give a source of two rows.
						String[][] tmp_arr=new String[tmp_list.size()][];
						int count=0;
						for(String[] tmp:tmp_list){
							tmp_arr[count++]=tmp;
						}
						source=tmp_arr;
						Log.d("get data", tmp_list.toString());
						notifyDataSetChanged();
					}
				}else if(taskType==TaskId.CREATE_FOLDER){
					if(returnCode==0){
						// Reloading cur_dir takes the equal-length branch of RefreshData, so the
						// navigation stack stays as it is; at the root, a null cur_dir reloads the
						// root instead.
						RefreshData(cur_dir);
					}
				}
			}
			
		});
		
	}
}
