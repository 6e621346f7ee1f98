/*
 * Lets the user browse local storage, mark files for upload, choose a server destination folder in
 * a full-screen dialog, and queue the marked files. onCreate wires a local file list adapter,
 * whose selected-path set is built up by item clicks, and a dialog whose adapter walks server
 * folders. The destination fields upload_dir and upload_dir_nsid are shared: the dialog's set
 * button writes them and the upload button reads them. Back presses in both the activity and the
 * dialog climb one folder at a time and close only at the top. Uploading hands the selected paths
 * to mFunctionContainer.AddUploadFiles and then finishes.
 */
package com.garrivex.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class UploadOthersActivity extends McActivity {

    private final static String TAG = "UploadOthersActivity";
    private TextView tvHeader;
    private Dialog mDialog;
    private String upload_dir = "/Mobile Uploads";
    /**
     * Folder id sent with upload_dir to AddUploadFiles; it stays 0 until the dialog's set button
     * copies GetCurDirNsid.
     */
    private int upload_dir_nsid = 0;
    private LocalFileListAdapter mLocalFileAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_others);
        
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_upload = (Button) findViewById(R.id.btn_upload);
        Button btn_server_loc = (Button) findViewById(R.id.btn_server_loc);
        final TextView tv_targetDir = (TextView) findViewById(R.id.tv_targetDir);
        
        tvHeader = (TextView) findViewById(R.id.header);

        final ListView lv_local_list = (ListView) findViewById(R.id.listView1);

     // build the list for the ListView
        mLocalFileAdapter = new LocalFileListAdapter(mContext, mMainObj.getStoragePaths(), true);
        // The header shows the adapter's current directory name and is refreshed after every
        // navigation so it never lags the list.
        tvHeader.setText(mLocalFileAdapter.getCurrentDirName());
        lv_local_list.setAdapter(mLocalFileAdapter);

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_upload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing selected nothing is queued, but the activity still finishes.
                if (!mLocalFileAdapter.getSelectedFiles().isEmpty()) {
                    Iterator<String> upload_itr = mLocalFileAdapter.getSelectedFiles().iterator();
                    // The array is sized from the set, and the iterator copies each path into it
                    // in iteration order. For example, three selected paths give a length-3 array,
                    // and i ends at 3.
                    String[] tmp_file_string = new String[mLocalFileAdapter.getSelectedFiles().size()];
                    
                    int i=0;
                    while (upload_itr.hasNext()) {
                        tmp_file_string[i] = upload_itr.next();
                        i++;
                    }
                    
                    mFunctionContainer.AddUploadFiles(tmp_file_string, upload_dir, upload_dir_nsid);
                }
                finish();
            }
        });
        lv_local_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                File file = (File) mLocalFileAdapter.getItem(pos);
                Set<String> selectedFiles = mLocalFileAdapter.getSelectedFiles();
                // A null item, logged as selecting storage, is passed as updateDir(null) instead
                // of being opened as a file.
                if(file==null){
                    Log.d(TAG, "onItemClick; selecting storage");
                    mLocalFileAdapter.updateDir(null);
                } else {
                    Log.d(TAG, "onItemClick; file.getAbsolutePath=" + file.getAbsolutePath());
                    // Folders are entered. Files toggle their absolute path in the set from
                    // getSelectedFiles, the same set the upload button reads, so a second click
                    // unselects.
                    if (file.isDirectory()) {
                        mLocalFileAdapter.updateDir(file);
                    } else if (selectedFiles.contains(file.getAbsolutePath())) {
                        selectedFiles.remove(file.getAbsolutePath());
                    } else {
                        selectedFiles.add(file.getAbsolutePath());
                    }
                }
                
                // Redraws rows so selection marks and directory changes appear.
                mLocalFileAdapter.notifyDataSetChanged();
                tvHeader.setText(mLocalFileAdapter.getCurrentDirName());
            }
        });
          LayoutInflater lf = (LayoutInflater) mContext
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // The dialog layout is built once here and reused, because the buttons below only hide
          // the dialog and never recreate it.
          View layout = lf.inflate(R.layout.upload_server_loc_dialog, null, true);
          
         Button dialog_btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
         Button dialog_btn_set_dir = (Button) layout.findViewById(R.id.btn_set_dir);
         final ImageButton dialog_btn_new_folder = (ImageButton) layout.findViewById(R.id.btn_new_folder);
         ListView dialog_listview = (ListView) layout.findViewById(R.id.listView1);
         final TextView tv_cur_dir = (TextView) layout.findViewById(R.id.tv_cur_dir);
         final UploadServerListAdapter dialogAdapter = new UploadServerListAdapter(this, mFunctionContainer);
         dialog_listview.setAdapter(dialogAdapter);

          // Back inside the dialog moves to the parent folder and updates its label, closing the
          // dialog only once the adapter reports the root.
          mDialog = new Dialog(this, R.style.theme_dialog) {
              @Override
              public void onBackPressed() {
                  if (dialogAdapter.CurDirRoot())
                      super.onBackPressed();
                  else {
                      dialogAdapter.MoveToParent();
                      tv_cur_dir.setText(dialogAdapter.GetCurDirName());
                  }
              }
          };

         mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         mDialog.setContentView(layout);
         
        // Copies the window's current attributes before widening both dimensions, so only the size
        // changes and the dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mDialog.getWindow().getAttributes());
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        mDialog.getWindow().setAttributes(lp);
         

         dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

             @Override
             public void onItemClick(AdapterView<?> parent, View view, int pos,
                     long id) {
                 // Each row's item is a String[] path, which RefreshData uses to load that folder.
                 String[] dest_path = (String[]) dialogAdapter.getItem(pos);
                 dialogAdapter.RefreshData(dest_path);  
                 tv_cur_dir.setText(dialogAdapter.GetCurDirName());
             }
         });
         
         dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
                 // Hiding keeps the dialog and its adapter's current folder for the next show, and
                 // leaves upload_dir unchanged.
                 mDialog.hide();
             }
         });
         
         dialog_btn_set_dir.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
                 // Stays in effect until the next set. Until one is chosen, uploads go to "/Mobile
                 // Uploads".
                 upload_dir = dialogAdapter.GetCurDir();
                 upload_dir_nsid = dialogAdapter.GetCurDirNsid();
                 // The chosen folder's name is shown on the main screen as the upload target.
                 tv_targetDir.setText(dialogAdapter.GetCurDirName());
                 mDialog.hide();
             }
         });
         
         btn_server_loc.setOnClickListener(new View.OnClickListener() {
             
             @Override
             public void onClick(View v) {
                 mDialog.show();
             }
         });
         
         dialog_btn_new_folder.setOnClickListener(new View.OnClickListener() {
             
             @Override
             public void onClick(View v) {
                 // The new folder is created inside whichever server folder the dialog currently
                 // shows.
                 dialogAdapter.createNewFolder(dialogAdapter.GetCurDirNsid(),dialogAdapter.GetCurDir());
             }
         });
         
    }
    
    @Override
    public void onDestroy() {
        // The dialog is only ever hidden, so it is dismissed here to release its window before the
        // activity is destroyed.
        mDialog.dismiss();
        super.onDestroy();
    }
    

    @Override
    public void onBackPressed() {
        // Back walks up local directories first, and leaves the activity only when the adapter is
        // at its top level.
        if (mLocalFileAdapter.isTop()) {
            super.onBackPressed();
        } else {
            mLocalFileAdapter.moveToParent();
            tvHeader.setText(mLocalFileAdapter.getCurrentDirName());
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
