/*
 * Lets the user invite friends either by email, with the user's name and referral link, or through
 * Facebook. The Facebook path runs in order: login, then a user info request, then two server
 * calls that link the account and fetch the friend list. The friend list comes back through
 * TaskComplete, is split into invited friends and suggestions, and is handed to
 * InviteFacebookActivity, whose result can close this screen. Three layouts share the screen: the
 * add-friend choices, the connect-to-Facebook prompt and a loading view. The callbacks and
 * refreshLayout switch between them.
 */
package com.garrivex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivex.android.data.FbFriendListSource;

import java.util.ArrayList;

public class InviteFriendsActivity extends McActivity implements ISocialMediaCB
{
	private static final String TAG = "InviteFriendsActivity";
	/**
	 * Request code for InviteFacebookActivity; onActivityResult acts only on results that carry it
	 * together with RESULT_OK.
	 */
	private static final int INTENT_FD_LIST = 1;

	private FacebookManager mFacebookManager;
	
	private RelativeLayout mAddFriendLayout;
	private LinearLayout mConnectFbLayout;
	private LinearLayout mLoadingFbLayout;
	private TextView mTitleText;	
	private boolean mIsFromSetting = false;
	private boolean mIsFromSignup = false;
	/**
	 * True while the add-friend choices are shown, false while the connect prompt is shown;
	 * refreshLayout draws from it, and onBackPressed uses it to step back to the choices before
	 * leaving. The loading view is not governed by it.
	 */
	private boolean mIsShowingAddFriendLayout = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Both flags stay false when the launching intent omits them; a settings launch hides
		// Skip, and a signup launch opens the connect dialog.
		if (getIntent().hasExtra("isFromSetting"))
		{
			mIsFromSetting = getIntent().getExtras().getBoolean("isFromSetting");
		}

		if (getIntent().hasExtra("isFromSignup"))
		{
			mIsFromSignup = getIntent().getExtras().getBoolean("isFromSignup");
		}
		
		// The manager gets this activity as its callback, so login and user info results arrive in
		// onSocialMediaTaskComplete.
		mFacebookManager = mMainObj.getFacebookManager(mContext, this);
		setContentView(R.layout.invite_friends_layout);
		
		//set background
		McCommon.setImageViewBitmapWithDynamicSampleSize(mContext, R.id.imageView1, R.drawable.friend_bg);
		McCommon.setImageViewBitmapWithDynamicSampleSize(mContext, R.id.imageView2, R.drawable.friend_fb_bg);
		
		mAddFriendLayout = (RelativeLayout)findViewById(R.id.addFriendLayout);
		mConnectFbLayout = (LinearLayout)findViewById(R.id.linearLayout2);
		mLoadingFbLayout = (LinearLayout)findViewById(R.id.loadingLayout);
		mTitleText = (TextView)findViewById(R.id.textView1);
		
		Button btn_facebook = (Button)findViewById(R.id.button1);
		Button btn_email = (Button)findViewById(R.id.button2);
		Button btn_skip = (Button)findViewById(R.id.button3);
		Button btn_connect = (Button)findViewById(R.id.button4);
		
		// The settings check wins: a launch flagged both from settings and from signup hides Skip
		// and shows no dialog.
		if (mIsFromSetting)
		{
			btn_skip.setVisibility(View.INVISIBLE);
		}
		else if (mIsFromSignup)
		{
			//show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.invite_connect_to_fb)
                   .setMessage(R.string.invite_facebook_msg)
                   .setCancelable(false)
                   .setPositiveButton(R.string.invite_ok, new DialogInterface.OnClickListener() {
           				@Override
        			public void onClick(DialogInterface dialog, int id)
           				{
        				mFacebookManager.login();
        			}
                   })
                   .setNegativeButton(R.string.invite_dont_allow, new DialogInterface.OnClickListener() {
                	    @Override
                	    public void onClick(DialogInterface dialog, int id)
                	    {
                	         dialog.cancel();
                	    }
                	});
            builder.show();
		}
		
		//connect to facebook button
		btn_facebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When not logged in, this only swaps to the connect prompt, and the user must
				// then press the connect button; when logged in it goes straight to the user info
				// request, the same step a successful login takes.
				if (!mFacebookManager.isLogined())
				{
					//show facebook login layout
					mIsShowingAddFriendLayout = false;
					refreshLayout();
				}
				else
				{
					//logined, get fb friend list
					mConnectFbLayout.setVisibility(View.GONE);
					mLoadingFbLayout.setVisibility(View.VISIBLE);
					
					mFacebookManager.getUserInfo();
				}
			}
		});
		
		//fb login button
		btn_connect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFacebookManager.login();
			}
		});
		
		//invite via email button
		btn_email.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String strSubject = mFunctionContainer.GetFullName() + " " + getString(R.string.refer_email_subject);
				String strContent = getString(R.string.refer_email_content) + mFunctionContainer.GetReferralLink();
				sendEmail(getString(R.string.setting_txt_referFriend), strSubject, strContent);
			}
		});
		
		//skip button
		btn_skip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// From settings this only closes the screen and returns to the caller; otherwise
				// the main window is started first, so leaving here opens it.
				if (!mIsFromSetting)
				{
					Intent intent = new Intent(mContext, MainWindowActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mFacebookManager.onResume(mContext, this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mFacebookManager.onDestroy(mContext);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the Facebook manager, whatever its request code, before
		// this screen checks for its own code.
		mFacebookManager.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == INTENT_FD_LIST && resultCode == RESULT_OK)
		{
			//from invitation page, check if should finish
			boolean isFinish = data.getBooleanExtra("finish", false);
			if (isFinish)
			{
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back from the connect prompt returns to the add-friend choices instead of leaving the
		// activity.
		if (mIsShowingAddFriendLayout)
			super.onBackPressed();
		else
		{
			mIsShowingAddFriendLayout = true;
			refreshLayout();
		}
	}
	
	//update layout
	private void refreshLayout()
	{
		if (mIsShowingAddFriendLayout)
		{
			//show add friend layout
            mTitleText.setText(R.string.invite_add_friends);
            mAddFriendLayout.setVisibility(View.VISIBLE);
            mConnectFbLayout.setVisibility(View.GONE);
		}
		else
		{
			//show connect to facebook layout
            mTitleText.setText(R.string.invite_connect_to_fb);
            mAddFriendLayout.setVisibility(View.GONE);
            mConnectFbLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The handling is posted with runOnUiThread so that every view change happens on the UI
	 * thread, whichever thread delivers the result.
	 */
	public void TaskComplete(int returnCode, int taskType, Object obj)
	{
		Log.d(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				switch (taskType)
				{
				case TaskId.FACEBOOK_LINK:
					//after make FacebookLink call
					Log.d(TAG, "FACEBOOK_LINK task completed");
					break;
					
				case TaskId.FACEBOOK_GET_FRIEND_LIST:
					//after make FacebookGetFriendList call
					mConnectFbLayout.setVisibility(View.GONE);
					mLoadingFbLayout.setVisibility(View.GONE);
					mAddFriendLayout.setVisibility(View.VISIBLE);
					
					if (returnCode == 0)
					{
						//success, get data from response
						FbFriendListSource source = (FbFriendListSource)obj;
						String[][] tmpSource = source.GetSFriendListInfo();
						
						if (tmpSource.length != 0)
						{
							//create friend item list
							ArrayList<FriendItem> friendsList = new ArrayList<FriendItem>();
							ArrayList<FriendItem> suggestList = new ArrayList<FriendItem>();
							
							for (String[] src: tmpSource)
							{
								// Each row is read by position; index 4 holds the type that picks
								// the list, and a non-numeric value there makes parseInt throw.
								FriendItem friend = new FriendItem(0, src[0], src[1], src[2], src[3], src[4], src[5], src[6]);
								
								if (Integer.parseInt(src[4]) == FriendItem.TYPE_FRIEND)
								{
									//already invited, add to friends list
						            friend.setPosition(friendsList.size());
									friendsList.add(friend);
								}
								else
								{
									//not invited, add to suggest list
									friend.setPosition(suggestList.size());
						            suggestList.add(friend);
								}
							}
							
							//start facebook activity
				            Intent intent = new Intent(mContext, InviteFacebookActivity.class);
				            intent.putExtra("isFromSetting", mIsFromSetting);
				            intent.putExtra("fbUserId", mFacebookManager.getSocialMediaUser().getId());
				            intent.putExtra("friendsList", friendsList);
				            intent.putExtra("suggestList", suggestList);
				            // Started for a result so that INTENT_FD_LIST comes back to
				            // onActivityResult, which may finish this screen.
				            startActivityForResult(intent, INTENT_FD_LIST);
						}
						else
						{
							// An empty list opens nothing and only shows a message.
							Toast.makeText(mContext, R.string.invite_empty_fd_list, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(mContext, R.string.invite_get_fd_list_fail, Toast.LENGTH_LONG).show();
					}
					break;
					
				default:
					Log.w(TAG, "Unhandled Task complete: Task Type: " + taskType + ", Return Code: " + returnCode);
					break;
				}
			}
		});
	}

	@Override
	public void onSocialMediaTaskComplete(int taskType, int returnCode, String response, Object obj)
	{
		Log.i(TAG, "onSocialMediaTaskComplete start; taskType=" + taskType + ", returnCode=" + returnCode);
		
		// Type 3 is the user info result. On success the account is linked, then the friend list is
		// requested, and that list comes back as type 38 in TaskComplete.
		if (taskType == SocialMediaManager.TASK_GET_USER_INFO)
		{
			if (returnCode == SocialMediaManager.TASK_RESULT_SUCCESS)
			{
				//call FacebookLink api
				mFunctionContainer.FacebookLink(mContext, null, mFacebookManager.getSocialMediaUser().getId(), mFacebookManager.getAccesstoken());
				
				//call FacebookGetFriendList api
				mFunctionContainer.FacebookGetFriendList(mContext, new FbFriendListSource(), mFacebookManager.getAccesstoken(), true);
			}
			else
			{
				//login fb fail, show connect to facebook view
				mConnectFbLayout.setVisibility(View.VISIBLE);
				mLoadingFbLayout.setVisibility(View.GONE);
			}
		}
		else if (taskType == SocialMediaManager.TASK_LOGIN)
		{
			// Only success and network error are handled; any other login result leaves the screen
			// unchanged.
			if (returnCode == SocialMediaManager.TASK_RESULT_SUCCESS)
			{
				//user is logined, get user from facebook
				mConnectFbLayout.setVisibility(View.GONE);
				mLoadingFbLayout.setVisibility(View.VISIBLE);
				mFacebookManager.getUserInfo();
			}
			else if (returnCode == SocialMediaManager.TASK_RESULT_NETWORK_ERROR)
			{
				//no network
				McCommon.showToast(mContext, "No network");
			}
		}
		else if (taskType == SocialMediaManager.TASK_LOGOUT)
		{
			// nothing to do for this task type
		}
		else
		{
			Log.w(TAG, "onSocialMediaTaskComplete unknown task; taskType=" + taskType);
		}
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}
	
}
