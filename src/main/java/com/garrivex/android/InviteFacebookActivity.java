/*
 * Shows Facebook suggestions and app-user friends in two lists, one visible at a time, and lets
 * the user send app invitations to suggested people. The lists and the user id arrive as intent
 * extras, and a search box filters whichever list the current mode shows. Clicking an uninvited
 * invite entry sends an app request through FacebookManager; on success onSocialMediaTaskComplete
 * reports it to the core through CoreJni. A TaskComplete for FACEBOOK_INVITE_FRIEND with code 0
 * then marks the entry invited. mSelectedPos and mFriendIndex carry the clicked friend across
 * these asynchronous callbacks.
 */
package com.garrivex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;

import java.util.ArrayList;

public class InviteFacebookActivity extends McActivity implements
        ISocialMediaCB {
    private static final String TAG = "InviteFacebookActivity";
    private Context mContext = this;
    private String mFbUserId;
    /**
     * Set from the isFromSetting extra; when true the skip bar is hidden.
     */
    private boolean mIsFromSetting = false;
    /**
     * Replaced by the friendsList extra when present, otherwise stays empty; backs mFriendAdapter.
     */
    private ArrayList<FriendItem> mFriends = new ArrayList<FriendItem>();
    /**
     * Replaced by the suggestList extra when present; backs mSuggestAdapter and is indexed by
     * mSelectedPos in TaskComplete.
     */
    private ArrayList<FriendItem> mSuggestions = new ArrayList<FriendItem>();
    private ListView mFriendListView;
    private ListView mSuggestListView;
    /**
     * Index into mSuggestions taken from the clicked item's own getPosition, not from its row,
     * which shifts with the header and with filtering.
     */
    private int mSelectedPos = 0;
    /**
     * Either MODE_SUGGESTIONS or MODE_MC_USERS, set only through switchMode; decides which adapter
     * the search box filters.
     */
    private int mMode = 0;
    private Main mMainObj;
    private FacebookManager mFacebookManager;
    private LinearLayout searchBar;
    private EditText searchBox;
    /**
     * Reused on each ACTION_DOWN to hold the search box's on-screen bounds.
     */
    private Rect mSearchBoxRect = new Rect();

    private static final int MODE_SUGGESTIONS = 1;
    private static final int MODE_MC_USERS = 2;

    private CoreJni mFunctionContainer;

    private FriendAdapter mFriendAdapter;
    private FriendAdapter mSuggestAdapter;

    /**
     * FriendItem index of the last clicked uninvited suggestion, sent to the core once its app
     * request succeeds.
     */
    private int mFriendIndex;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainObj = ((Main) getApplication());
        mFunctionContainer = mMainObj.getFunctionContainer();

        /* get bundle */
        Bundle bundle = getIntent().getExtras();

        // getExtras is used without a null check, so the starting intent must carry extras; each
        // list extra replaces the empty default only when present.
        if (getIntent().hasExtra("fbUserId")) {
            mFbUserId = bundle.getString("fbUserId");
        }

        if (getIntent().hasExtra("friendsList")) {
            mFriends = bundle.getParcelableArrayList("friendsList");
        }

        if (getIntent().hasExtra("suggestList")) {
            mSuggestions = bundle.getParcelableArrayList("suggestList");
        }

        mIsFromSetting = bundle.getBoolean("isFromSetting", false);

        // The manager reports back through this activity's ISocialMediaCB callbacks.
        mFacebookManager = mMainObj.getFacebookManager(mContext, this);

        setContentView(R.layout.invite_facebook_layout);

        LinearLayout skipBar = (LinearLayout) findViewById(R.id.linearLayout1);
        Button skipButton = (Button) findViewById(R.id.button1);
        mFriendListView = (ListView) findViewById(R.id.listView1);
        mSuggestListView = (ListView) findViewById(R.id.listView2);
        searchBox = (EditText) findViewById(R.id.editText1);
        // Final so the click listeners below can toggle the selected state of both buttons.
        final Button suggestBtn = (Button) findViewById(R.id.button3);
        final Button mcUserBtn = (Button) findViewById(R.id.button2);
        searchBar = (LinearLayout) findViewById(R.id.linearLayout2);

        if (mIsFromSetting) {
            skipBar.setVisibility(View.GONE);
        }

        // The instruction image is a header row, so each click position in the suggestion list is
        // one higher than the adapter index.
        ImageView instruction = new ImageView(mContext);
        instruction.setImageResource(R.drawable.friend_instruction);
        instruction.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mSuggestListView.addHeaderView(instruction);

        mFriendAdapter = new FriendAdapter(mFriends);
        mFriendListView.setAdapter(mFriendAdapter);

        mSuggestAdapter = new FriendAdapter(mSuggestions);
        mSuggestListView.setAdapter(mSuggestAdapter);

        // Starts in suggestion mode with its button shown as selected.
        switchMode(MODE_SUGGESTIONS);
        suggestBtn.setSelected(true);

        mSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position 0 is the instruction header
                if (position == 0) {
                    return;
                }

                // Subtracting 1 removes the header offset; for example, the first friend row is
                // click position 1 and adapter item 0.
                FriendItem friend = mSuggestAdapter
                        .getItem(position - 1);
                mSelectedPos = friend.getPosition();
                String receiver = friend.getFacebookId();

                Log.d(TAG, "receiver: " + receiver);

                // Only invite-type entries that are not yet invited send a request; friends and
                // already invited entries ignore the click.
                if (friend.getType() == FriendItem.TYPE_INVITE
                        && friend.isInvited() == false) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.invite_request_title));
                    bundle.putString("message", getString(R.string.invite_request_msg));
                    bundle.putString("to", receiver);
                    // Kept for onSocialMediaTaskComplete case TASK_APP_REQUESTS. A second click before that reply
                    // overwrites it, so the report uses the latest clicked friend.
                    mFriendIndex = friend.getIndex();
                    mFacebookManager.appRequests(bundle);
                }
            }

        });

        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Filters only the adapter of the list on screen; the hidden list keeps whatever
                // filter it last had.
                if (mMode == MODE_SUGGESTIONS) {
                    mSuggestAdapter.getFilter().filter(s);
                } else {
                    mFriendAdapter.getFilter().filter(s);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skipping opens MainWindowActivity, then returns RESULT_OK with finish set to
                // true to the caller before closing this screen.
                Intent mainWindow = new Intent(mContext, MainWindowActivity.class);
                startActivity(mainWindow);

                Intent intent = new Intent();
                intent.putExtra("finish", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        suggestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestBtn.setSelected(true);
                mcUserBtn.setSelected(false);

                switchMode(MODE_SUGGESTIONS);
            }
        });

        mcUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestBtn.setSelected(false);
                mcUserBtn.setSelected(true);

                switchMode(MODE_MC_USERS);
            }
        });
    }

    /**
     * Shows exactly one of the two lists; any mode other than MODE_SUGGESTIONS shows the friend
     * list.
     */
    private void switchMode(int mode) {
        mMode = mode;
        if (mMode == MODE_SUGGESTIONS) {
            mSuggestListView.setVisibility(View.VISIBLE);
            mFriendListView.setVisibility(View.GONE);
        } else {
            mSuggestListView.setVisibility(View.GONE);
            mFriendListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume, destroy and activity results are each passed on to the Facebook manager.
        mFacebookManager.onResume(mContext, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFacebookManager.onDestroy(mContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar; only a second press leaves the activity.
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                // A press outside the visible search box closes the bar, drops focus and hides the
                // keyboard. The event is still dispatched normally afterwards, so the touched view
                // also receives it.
                if (searchBar.getVisibility() == View.VISIBLE) {
                    searchBox.getGlobalVisibleRect(mSearchBoxRect);
                    if (!mSearchBoxRect.contains((int) ev.getX(),
                            (int) ev.getY())) {
                        Log.d(TAG, "search box touch outside");
                        searchBar.setVisibility(View.GONE);
                        searchBox.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchBox.getWindowToken(),
                                0);
                    }
                }
                break;

            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu_invite_facebook, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_search:
                searchBar.setVisibility(View.VISIBLE);
                // simulate a tap so the search box takes focus and shows the keyboard
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the main thread 150 ms after the bar is made visible; a down
                        // then an up at the box's top-left corner make it act as if tapped.
                        searchBox.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));

                        searchBox.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0,
                                0, 0));
                    }
                }, 150);

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void TaskComplete(final int returnCode, final int taskType,
                             Object obj) {
        Log.d(TAG, "TaskComplete: " + returnCode + " " + taskType);
        // The switch runs on the UI thread because it changes adapter data.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (taskType) {
                    case TaskId.FACEBOOK_INVITE_FRIEND:
                        // Return code 0 marks the entry at mSelectedPos invited, and
                        // notifyDataSetChanged redraws its icon as icon_invite_ok.
                        if (returnCode == 0) {
                            mSuggestions.get(mSelectedPos).setInvited(true);
                            mSuggestAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        Log.w(TAG, "Unhandled Task complete: Task Type: "
                                + taskType + ", Return Code: " + returnCode);
                        // Other tasks are only logged; a negative code also shows a failure toast.
                        if (returnCode < 0) {
                            McToast.makeText(returnCode, mContext, "Action fail", 1000).show();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onSocialMediaTaskComplete(int taskType, int returnCode,
                                          String resultMessage,
                                          Object obj) {

        Log.i(TAG, "onSocialMediaTaskComplete start; taskType=" + taskType
                + ", returnCode=" + returnCode);
        // Login success chains to fetching user info, and a network error shows a toast; other
        // login results do nothing beyond the entry log.
        switch (taskType) {
            case SocialMediaManager.TASK_LOGIN:
                if (returnCode == SocialMediaManager.TASK_RESULT_SUCCESS) {
                    mFacebookManager.getUserInfo();
                } else if (returnCode == SocialMediaManager.TASK_RESULT_NETWORK_ERROR) {
                    McCommon.showToast(mContext, "No network");
                }
                break;
            case SocialMediaManager.TASK_LOGOUT:
                // nothing
                break;
            case SocialMediaManager.TASK_GET_USER_INFO:
                // nothing
                break;
            case SocialMediaManager.TASK_APP_REQUESTS:
                // Sends mFbUserId and a one-element index array holding mFriendIndex; on failure
                // it only logs, and nothing is marked invited here.
                if (returnCode == SocialMediaManager.TASK_RESULT_SUCCESS) {
                    // report the sent invitation to the core
                    mFunctionContainer.FacebookInviteFriend(mContext, null,
                            mFbUserId, new int[]{mFriendIndex});
                } else {
                    Log.e(TAG, "TASK_APP_REQUESTS error");
                }
                break;
            default:
                Log.w(TAG, "onSocialMediaTaskComplete unknown task; taskType="
                        + taskType);
                break;
        }

    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * ArrayAdapter over a FriendItem list with resource id 0, since getView inflates
     * friend_item_layout itself and fills it through a ViewHolder.
     */
    private class FriendAdapter extends ArrayAdapter<FriendItem> {

        private LayoutInflater mInflater;
        private FriendsGetProfilePics mProfilePics;

        public FriendAdapter(ArrayList<FriendItem> items) {
            super(InviteFacebookActivity.this.mContext, 0, items);
            mInflater = LayoutInflater.from(InviteFacebookActivity.this.mContext);
            // Registers this adapter as the listener of its profile picture loader.
            mProfilePics = new FriendsGetProfilePics();
            mProfilePics.setListener(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            FriendItem friend;

            // New rows are inflated and tagged with a ViewHolder, while recycled rows reuse the
            // tagged views, so each field is set again below for every item.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.friend_item_layout,
                        null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView
                        .findViewById(R.id.textView1);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                holder.inviteBtn = (ImageView) convertView
                        .findViewById(R.id.imageView2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            friend = getItem(position);

            holder.name.setText(friend.getName());

            // The icon is set on every bind to whatever getImage returns, so a recycled row does
            // not keep the picture it showed before.
            holder.icon.setImageBitmap(mProfilePics.getImage(friend.getFacebookId(), friend.getAvatarUrl()));

            // Friends have no invite button; other entries show the sent or unsent invite icon
            // according to isInvited.
            if (friend.getType() == FriendItem.TYPE_FRIEND) {
                holder.inviteBtn.setVisibility(View.GONE);
            } else {
                holder.inviteBtn.setVisibility(View.VISIBLE);

                if (friend.isInvited()) {
                    holder.inviteBtn.setImageResource(R.drawable.icon_invite_ok);
                } else {
                    holder.inviteBtn.setImageResource(R.drawable.icon_invite);
                }
            }

            return convertView;
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            public TextView name;
            public ImageView icon;
            public ImageView inviteBtn;
        }
    }
}
