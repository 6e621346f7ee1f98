/*
 * Shows a welcome screen with a six-page horizontally scrolled image, a page indicator and buttons
 * to log in or create an account. A touch listener takes over scrolling: during a drag it moves
 * the view by the finger's movement and picks the page from RIGHT_EDGES, and on release it snaps
 * one page left or right, or back to the current page, centring on a MID_POINTS position. Both
 * button activities return to onActivityResult, which opens the logged-in screen and finishes when
 * login succeeded. The Facebook manager is obtained in onCreate and forwarded the resume and
 * destroy lifecycle calls.
 */
package com.garrivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class WelcomeActivity extends Activity implements ISocialMediaCB {
	private static final String TAG = "WelcomeActivity";
	/**
	 * Page centres as percentages of the scrolled image width, one per page and indexed by page
	 * number.
	 */
	private static final int[] MID_POINTS = {10, 26, 42, 58, 74, 90};
	/**
	 * Right edge of each page as a percentage of image width; the last page reaches 100 so it
	 * extends to the image's end.
	 */
	private static final int[] RIGHT_EDGES = {18, 34, 50, 66, 82, 100};
	
	private Main mMainObj;
	private Context mContext = this;
    private Button btn_login;
    private Button btn_createAcc;
    
    private HorizontalScrollView mScrollView;
    private ImageView mIndicator;
    private FacebookManager mFacebookManager;
    
    /**
     * Image width in pixels, used as the base for the percentage tables.
     */
    private int mMaxLength = 0;
    private int mHalfScreenWidth = 0;
    private int mCurPage = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        McCommon.setLinearLayoutBackgroundBitmapWithDynamicSampleSize(
        		mContext, (LinearLayout) findViewById(R.id.linearLayout1), R.drawable.main_bg_blue_cloud, 8);
        // Registered under TAG here and removed with the same key in onDestroy.
        Main.addMonitoringRef(TAG, this);
        btn_login = (Button) findViewById(R.id.button1);
        btn_createAcc = (Button) findViewById(R.id.welcome_btn_createAcc);
        mScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        mIndicator = (ImageView) findViewById(R.id.imageView2);
        
        ImageView iv = (ImageView) findViewById(R.id.imageView1);
        McCommon.setImageViewBitmapWithDynamicSampleSize(mContext, iv, R.drawable.main_loop);
        mMaxLength = iv.getDrawable().getIntrinsicWidth();
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		mHalfScreenWidth = metrics.widthPixels / 2;
		
        mMainObj= (Main)getApplication();
        mFacebookManager = mMainObj.getFacebookManager(mContext, this);        
        mFacebookManager.publishInstall();

        mScrollView.setOnTouchListener(new View.OnTouchListener() {
			private float mOldX = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float curX = 0;
				int dx = 0;
				
				switch(event.getAction()) {
				case MotionEvent.ACTION_CANCEL: break;
				case MotionEvent.ACTION_DOWN:
					mOldX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					curX = event.getX();
					dx = (int) -(curX - mOldX);
					mScrollView.scrollBy(dx, 0);
					
					for(int i=0; i<RIGHT_EDGES.length; i++) {
						// Picks the first page whose right edge lies beyond the screen centre in
						// image coordinates; with width 1000, half screen 240 and scrollX 200 the
						// centre is 440, edges 180 and 340 fail and 500 passes, giving page 2; if
						// none passes the page stays unchanged.
						if(mScrollView.getScrollX() + mHalfScreenWidth < (Math.round(mMaxLength*RIGHT_EDGES[i]/100))) {
							mCurPage = i;
							break;
						}
					}
					
					mIndicator.setImageLevel(mCurPage);
					mOldX = curX;
					break;
				case MotionEvent.ACTION_UP:
					curX = event.getX();
					// Compares with the last move position, so only the final motion counts:
					// moving right goes back a page, moving left goes forward, and no motion
					// re-centres the current page.
					if(curX > mOldX) scrollLeft();
					else if(curX < mOldX) scrollRight();
					else scrollTo(mCurPage);
					mOldX = curX;
					break;
				}
				
				// Always consumes the event, so the HorizontalScrollView's own drag and fling
				// never run and all scrolling comes from this listener.
				return true;
			}
		});
        
        btn_login.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	GaController.trackEvent(GaController.CAT_INDEX, GaController.ACT_LOGIN);
	        	Intent mIntent = new Intent(mContext, LoginActivity.class);
	        	startActivityForResult(mIntent, 1);
	        	 
	        }
		});
        btn_createAcc.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	GaController.trackEvent(GaController.CAT_INDEX, GaController.ACT_CREATE_ACCOUNT);
	        	Intent mIntent = new Intent(mContext, CreateAccountActivity.class);
	        	mIntent.putExtra("create_account", true);
	        	startActivityForResult(mIntent, 1);
	        	 
	        }
		});        
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
        mFacebookManager.onResume(mContext, this);
        GaController.trackView(GaController.PV_HOME);
    }
    
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	super.onDestroy();
        mFacebookManager.onDestroy(mContext);
        Main.deleteMonitoringRef(TAG);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult; requestCode=" + requestCode + ", resultCode=" + resultCode);
    	if(resultCode == RESULT_OK) {
			if(mMainObj.isLogined()) {
		    	// Defaults to manual login mode when the returning activity sets no loginMode
		    	// extra.
		    	final int loginMode = data.getIntExtra("loginMode", LoginActivity.LOGIN_MODE_MANUAL);
			
				Intent intent = McCommon.getLoginedIntent(mMainObj, mContext, loginMode);
				startActivity(intent);
				finish();
			}
			
		}
    }
    
    @Override
    public void onSocialMediaTaskComplete(int taskType, int returnCode, String response, Object object) {}

    private void scrollLeft() {
    	if(mCurPage > 0) mCurPage--;
    	
    	scrollTo(mCurPage);
    }
    
    private void scrollRight() {
    	if(mCurPage < MID_POINTS.length-1) mCurPage++;
    	
    	scrollTo(mCurPage);
    }
    
    private void scrollTo(int page) {
    	// Centres the page's midpoint on screen: width 1000, page 1 and half screen 240 give
    	// 1000*26/100 - 240 = 20; the product is divided in int arithmetic before Math.round.
    	int x = Math.round(mMaxLength*MID_POINTS[page]/100) - mHalfScreenWidth;
    	Log.d(TAG, "page: " + page + " // x: " + x);
    	
    	mIndicator.setImageLevel(page);
		mScrollView.smoothScrollTo(x, 0);
    }
}
