/*
 * Hosts a Reversi board with a top header of timers, sound and volume controls, reset and a
 * local/online mode toggle, plus a bottom toolbar that slides in and out and a floating camera
 * preview. onCreate builds the header through getTopHeadView, places the board under it and wires
 * toolbar buttons that first ask for runtime permissions through TedPermission. For an online
 * game, setOnlineGameOn copies the local players out of Pref into backup fields and writes the
 * opponent into a seat; setOnlineGameOff writes the backups back. onPause saves the board state to
 * Pref and onResume restores it. A placement history with a current index and a replay cursor
 * backs undo and redo, which move the cursor two entries at a time.
 */
package com.fenlerix.reversi;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;
import com.fenlerix.janusi.VersionChecker;
import com.fenlerix.reversi.model.CellStatus;
import com.fenlerix.util.BaseActivity;
import com.fenlerix.util.NotificationManager;
import com.fenlerix.util.UserSettings;
import com.fenlerix.util.Utils;
import com.fenlerix.wifip2p.ActivityPeer;
import com.fenlerix.wifip2p.Constants;
import com.fenlerix.wifip2p.cams.LiveCamManager;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGame extends BaseActivity {

	/**
	 * Log tag used by the permission callbacks and onActivityResult.
	 */
	private static String TAG = ActivityGame.class.getName();
	private static long back_pressed;
	
	// UI
	NotificationManager mNotiManager = null;
	/**
	 * Created only when the application object is present in onCreate, which is why later uses
	 * check it for null.
	 */
	LiveCamManager mCamManager = null;
	ReversiView mReversiView = null;
	FrameLayout mCamLayout;
	Chronometer mChronometer;
	Chronometer mTurnChronometer;
	ToggleButton mLocalMode;
	Animation mAnimWinner = null;
	Animation mAnimFadeOut = null;
	/**
	 * Runs mToolbarHideThread 5000 ms after toggleToolbar shows the toolbar; the quit and close
	 * buttons remove that pending callback before hiding the toolbar themselves.
	 */
	final Handler mToolbarHandler = new Handler();
	View mToolbar = null;
	/**
	 * Set by showToolbar and cleared by hideToolbar; toggleToolbar reads it to pick which one to
	 * call.
	 */
	boolean isToolbarVisible = false;
		
	// Backup of the local players while an online game is on
	String backupPlayer1Id, backupPlayer1Name;
	/**
	 * Local player ids and names saved by setOnlineGameOn and written back to Pref by
	 * setOnlineGameOff; they stay null until the first online game.
	 */
	String backupPlayer2Id, backupPlayer2Name;
	/**
	 * Whether this device plays black in the latest online game; isBlackPlayer returns it and
	 * setOnlineGameOff leaves it unchanged.
	 */
	boolean backupPlayerIsBlack = false;
	
	// App data
	MainApp mApp;
	
	/**
	 * Auto-hide task for the toolbar; the handler above was created on the main thread, so the
	 * task runs there.
	 */
	Runnable mToolbarHideThread = new Runnable() {
		@Override
		public void run() {
			hideToolbar();
		}
	};

	// History
	ArrayList<CellHistory> mHistory;
	/**
	 * Index of the newest history entry, -1 while the history is empty.
	 */
	int mCurrIndex = -1;
	/**
	 * Undo/redo cursor into the history; addHistory moves it to mCurrIndex, and undo and redo
	 * shift it by two.
	 */
	int mReplayIndex = -1;
	
	/**
	 * One recorded placement. The Point holds the column as x and the row as y, so CellHistory(s,
	 * 3, 5) stores point (x=5, y=3).
	 */
	class CellHistory {
		private CellStatus status;
		private Point point;
		public CellHistory(CellStatus s, int r, int c)
		{
			status = s;
			point = new Point(c,r);
		}
		public CellStatus getStatus() {
			return status;
		}
		public Point getPoint() {
			return point;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);

	    Utils.Logs.d("GameActivity.onCreate");
	    
	    // Load animation effects
		mAnimWinner = AnimationUtils.loadAnimation(this, R.anim.winner);
		mAnimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
	       
	    // The layout must be inflated before any findViewById call below, since each of them looks
	    // up views from activity_game.
	    setContentView(R.layout.activity_game);
        
        mApp = (MainApp)getApplication();
        // Registers this activity as the application's base activity.
        mApp.mBaseActivity = this;
	          
        LinearLayout rootPane = (LinearLayout)findViewById(R.id.rootPane);
        // Lets the root pane animate children as they appear, disappear or change, such as the
        // notification bar.
        rootPane.setLayoutTransition(new LayoutTransition());
        mNotiManager = new NotificationManager(this, (LinearLayout)findViewById(R.id.notiBar));
        mReversiView = new ReversiView(this);
        
        FrameLayout frame = (FrameLayout)findViewById(R.id.frame);
        LinearLayout mainFrame = new LinearLayout(this);
        mainFrame.setOrientation(LinearLayout.VERTICAL);
        mainFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_green_board));
        
        mainFrame.addView(getTopHeadView());
        // A weight of 1 with full height gives the board all the vertical space the header does
        // not take.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        mainFrame.addView(mReversiView, params);  
        frame.addView(mainFrame);
        
        // 'Winner' text
        TextView txtWinner = (TextView)findViewById(R.id.txtWinner);
	    // Raised to the top of its parent so the winner text draws over the board.
	    txtWinner.bringToFront();

	    RelativeLayout mainBoard = (RelativeLayout)findViewById(R.id.mainBoard);
	    
        // Setup bottom toolbar
	    if (mApp == null)
	    	Utils.Logs.e(TAG, "Oops! mApp is NULL.");
	    else
	    {	
			// Init camera service
			mCamManager = new LiveCamManager(mApp, true);
	        // Reached only when the application object is present; otherwise the camera manager,
	        // preview frame and toolbar fields all stay null.
	        View liveCamView = mCamManager.getLiveCamView(getLayoutInflater(), null, savedInstanceState);
	        mCamLayout = new FrameLayout(this);
	        mCamLayout.setAlpha(0.95f);
	        mCamLayout.addView(liveCamView);
	        // The preview frame stays hidden until toggleLiveCamOn turns the camera on.
	        mCamLayout.setVisibility(View.INVISIBLE);
	        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        
	        int cw = mApp.getCamWidth();
	        int ch = mApp.getCamHeight();
	        int w = Utils.getDisplayWidth(this);
	        int h = Utils.getDisplayHeight(this);
	        Utils.Logs.i("Display Dimension: w="+w+",h="+h+",cw="+cw+",ch="+ch);
	        int headGap = 38;
	        // The left margin centers the preview and shifts it 7 px to the left: with w=1080 and
	        // cw=320 it is (1080-320)/2-7 = 373. The top margin is the display height less the
	        // preview height less the pixel value Utils.getPixels gives for 38, which places the
	        // preview near the bottom edge.
	        rlp.setMargins((w-cw)/2 - 7, h-ch - Utils.getPixels(this, headGap), 0, 0); 
	        
	        // Adds preview centered near the bottom
	        mainBoard.addView(mCamLayout, rlp);
	        
	        // The bottom controls bar from the layout; showToolbar and hideToolbar animate this
	        // view.
	        mToolbar = findViewById(R.id.controls);
	        
			ImageButton btn = (ImageButton)findViewById(R.id.find_peer);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The peer screen opens only once READ_PHONE_STATE is granted; a denial leaves
					// this screen and shows a warning.
					PermissionListener permissionlistener = new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						Log.i(TAG, "Permission Granted: READ_PHONE_STATE");
						
						Intent intent = new Intent(ActivityGame.this, ActivityPeer.class);
						// The peer activity is started with the clear-top and clear-task flags
						// set.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
						                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
					@Override
					public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						showWarnNotification("Not allowed permission: Reading Phone State.");			
					}
				};
				
				// The check is asynchronous: the result arrives through the listener, and a denial
				// can also show the denied message with a button that opens the app settings.
				new TedPermission(ActivityGame.this)
				.setPermissionListener(permissionlistener)
				.setDeniedMessage(getString(R.string.permission_denied_phonestate))
				.setGotoSettingButton(true)
				.setGotoSettingButtonText(getString(R.string.permission_settings_go))
			    .setPermissions(Manifest.permission.READ_PHONE_STATE)
			    .check();
			}});
	       
			ImageButton btn1 = (ImageButton)findViewById(R.id.open_chat);
			btn1.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// Show chat window
					mApp.startChatMessaging();
				}});

			// The camera preview is toggled only after the CAMERA permission check succeeds.
			ImageButton btn2 = (ImageButton)findViewById(R.id.live_cam);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggle live cam preview
					
					PermissionListener permissionlistener = new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						Log.i(TAG, "Permission Granted: CAMERA");
						toggleLiveCamOn();
					}
					@Override
					public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						showWarnNotification("Not allowed permission: CAMERA");
					}
				};
				
				new TedPermission(ActivityGame.this)
				.setPermissionListener(permissionlistener)
				.setDeniedMessage(getString(R.string.permission_denied_camera))
				.setGotoSettingButton(true)
				.setGotoSettingButtonText(getString(R.string.permission_settings_go))
			    .setPermissions(Manifest.permission.CAMERA)
			    .check();
			}});
	        
			ImageButton btn3 = (ImageButton)findViewById(R.id.file_transfer);
			btn3.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// Show transfer dialog
					if (!mApp.isConnected())
					{
						showNotification(getResources().getString(R.string.connect_retry));
					}
					else
					{
						PermissionListener permissionlistener = new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							Log.i(TAG, "Permission Granted: WRITE_EXTERNAL_STORAGE");
							mApp.startFileTransfer();
						}
						@Override
						public void onPermissionDenied(ArrayList<String> deniedPermissions) {
							showWarnNotification("Not allowed permission: WRITE_EXTERNAL_STORAGE");			
						}
					};
					
					new TedPermission(ActivityGame.this)
					.setPermissionListener(permissionlistener)
					.setDeniedMessage(getString(R.string.permission_denied_storage))
					.setGotoSettingButton(true)
					.setGotoSettingButtonText(getString(R.string.permission_settings_go))
				    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				    .check();
					}
			}});
	       
			ImageButton btn4 = (ImageButton)findViewById(R.id.action_settings);
			btn4.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// Show setting activity
					Intent intent = new Intent(ActivityGame.this, UserSettings.class);
					// Request code 1 is matched in onActivityResult, which reloads the preferences
					// when the settings screen returns.
					startActivityForResult(intent, 1);
				}});

			ImageButton btn5 = (ImageButton)findViewById(R.id.action_quit);
			btn5.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// Cancel auto-hide of the toolbar
					mToolbarHandler.removeCallbacks(mToolbarHideThread);
			    	hideToolbar();
			    	confirmQuitApp();
				}});
	       
			// Starts hidden. Before the first layout pass the toolbar height is 0, so this slide
			// covers no distance and the view just becomes GONE.
			hideToolbar();

	    }
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);

	    // Check version number
	    if (UserSettings.isAutoUpdateCheckOn(this))
	    {
	    	// The version check runs only when the user has the auto-update check enabled.
	    	new VersionChecker(this).execute();
	    }
	}

	/**
	 * Toggle on/off live cam preview
	 */
	public void toggleLiveCamOn() 
	{
		// The camera flag is flipped first, and the branches below act on the new value. The peer
		// is told the new state, together with this device's name.
		mApp.setCameraOn(!mApp.isCameraOn());
        JSONObject bundle = new JSONObject();
        int job_code;
        // The branches use the flipped value: showing the frame resumes the camera surface, and
        // hiding it pauses the surface. The surface is touched only when the manager and its
        // surface view exist.
        if (mApp.isCameraOn())
        {
        	mCamLayout.setVisibility(View.VISIBLE);
        	if (mCamManager != null && mCamManager.mSurfaceView != null) {
        	mCamManager.mSurfaceView.setVisibility(View.VISIBLE);
        	mCamManager.onResume();
        	}
        	job_code = Constants.PROTOCOL_CAMS_TURNON;
        }
        else
        {
        	mCamLayout.setVisibility(View.INVISIBLE);
        	if (mCamManager != null && mCamManager.mSurfaceView != null) {
        	mCamManager.mSurfaceView.setVisibility(View.INVISIBLE);
        	mCamManager.onPause();
        	}
        	job_code = Constants.PROTOCOL_CAMS_TURNOFF;
        }
        try {
        // The peer receives a JSON object holding the job code for on or off and this device's
        // name.
        bundle.put(Constants.MSG_EXTRA_JOB, job_code);
        bundle.put("DeviceName", mApp.getDeviceName());
        } catch (JSONException e) { }
        mApp.sendData(bundle);
        // Redraws the board after the preview's visibility has changed.
        mReversiView.invalidate();
	}
	
	/**
	 * Warning notification.
	 * @param msg - message string
	 */
	@Override
	public void showWarnNotification(String msg) {
		// Warnings stay up for 3000 ms unless the overload with a duration is used.
		mNotiManager.showWarnMessage(msg, 3000); 
	}

	/**
	 * Warning notification.
	 * @param msg - message string
	 * @param duration - display duration
	 */
	@Override
	public void showWarnNotification(String msg, int duration) {
		mNotiManager.showWarnMessage(msg, duration); 
	}
	
	/**
	 * Normal notification.
	 * @param msg
	 */
	@Override
	public void showNotification(String msg) {
		// Plain messages also default to 3000 ms; the next overload takes the duration from the
		// caller.
		mNotiManager.showMessage(msg, 3000); 
	}
	
	/**
	 * Normal notification.
	 * @param msg
	 */
	@Override
	public void showNotification(String msg, int duration) {
		mNotiManager.showMessage(msg, duration); 
	}
	
	/**
	 * Answers the other side's game start request.
	 */
	public void setNewGameStone(String deviceName, boolean isJoinIn, boolean isYouBlackPlayer)
	{
		// The answer goes to the broker first. The online board is set up only if this device
		// joins, with its colour and the peer's device name.
		mApp.mGameBroker.answerGameStart(isJoinIn, isYouBlackPlayer);
		if (isJoinIn)
			setOnlineGameOn(isYouBlackPlayer, deviceName);
	}
	
	public boolean isBlackPlayer()
	{
		// Reports the colour from the most recent setOnlineGameOn call; it is false before any
		// online game.
		return backupPlayerIsBlack;
	}
	
	/**
	 * Starts the online game board with the opponent
	 */
	public void setOnlineGameOn(boolean amIBlack, String deviceName)
	{
	    // Backup current Player
	    if (backupPlayer1Id != null) {
	    // When backups already exist, they are written back to Pref before the new backup is
	    // taken. This way the backup always holds the local players and never an opponent seat
	    // left by an earlier online game.
	    Pref.setPlayer1(mApp, backupPlayer1Id, backupPlayer1Name);
	    Pref.setPlayer2(mApp, backupPlayer2Id, backupPlayer2Name);
	    }
	    
	    backupPlayerIsBlack = amIBlack;
	    backupPlayer1Id = Pref.getPlayer1(mApp);
	    backupPlayer1Name = Pref.getPlayer1Name(mApp);
	    backupPlayer2Id = Pref.getPlayer2(mApp);
	    backupPlayer2Name = Pref.getPlayer2Name(mApp);
	    
	    if (amIBlack)
	    {
	    	// The opponent's seat gets id "9" and the peer's device name, and this device's seat
	    	// gets "-1". When this device plays black it takes seat 1 and the opponent seat 2;
	    	// otherwise the seats are swapped.
	    	Pref.setPlayer2(mApp, "9", deviceName);
	    	Pref.setPlayer1(mApp, "-1");
	    } else {
	    	Pref.setPlayer1(mApp, "9", deviceName);
	    	Pref.setPlayer2(mApp, "-1");
	    }
	    mApp.isOnlineGameOn = true;
	    
	    // Posted to the UI thread so the method can be called from any thread. Unchecking the mode
	    // toggle fires its listener, which shows the online-enabled toast when connected and
	    // otherwise re-checks the toggle. The board, the clocks and the history are then reset.
	    runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mLocalMode.setChecked(false);
				restartGame();
			}});
	}

	/**
	 * Free game stone. This is to restore back the players.
	 */
	public void setOnlineGameOff()
	{
		// The flag is cleared before the posted work runs. When the mode toggle is then checked,
		// its listener sees no online game running, skips the stop-game dialog and calls this
		// method again.
		mApp.isOnlineGameOn = false;
	    runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Order matters here: the board is paused, the local players are restored, the
				// board state is saved, and the board is resumed from that saved state.
				if (mReversiView != null)
					mReversiView.pause();
				
			    if (mApp != null) {
				    Pref.setPlayer1(mApp, backupPlayer1Id, backupPlayer1Name);
				    Pref.setPlayer2(mApp, backupPlayer2Id, backupPlayer2Name);
				    
				    if (mReversiView != null)
				    	Pref.setState(getApplicationContext(), mReversiView.getState());
			    }
			    
				// Checking the toggle only fires its listener when it was unchecked. That nested
				// call finds the toggle already checked, so it does not repeat itself again.
				if (mLocalMode != null)
					mLocalMode.setChecked(true);

				if (mReversiView != null)
					mReversiView.resume(Pref.getState(getApplicationContext()));
			}});
	}

	/**
	 * Get availability of game status
	 * @return TRUE if it is in online mode
	 */
	public boolean isOnlineGameEnabled()
	{
		// Online play needs both a live connection and the mode toggle switched off.
		return (mApp.isConnected() && !mLocalMode.isChecked());
	}
	/**
	 * Starts new game as reset.
	 */
	private void restartGame()
	{
		   // Resets the board, restarts the game clock from zero, restarts the turn clock and
		   // empties the move history.
		   mReversiView.init(true);
		   mChronometer.setBase(SystemClock.elapsedRealtime());
		   mChronometer.start();
		   resetMoveTimer();
		   clearHistory();
	}
	
	/**
	 * Confirm dialog to stop the online game.
	 */
	private void confirmForceStopGame()
	{
		// Confirmation shown when the user switches to local mode during an online game. Yes tells
		// the peer and restores the local players. No switches the toggle back off, which fires
		// its listener again with the unchecked value.
		new AlertDialog.Builder(this, R.style.AlertDialogStyle)
		.setIcon(R.drawable.ic_toast)
		.setView(getMessageView(getResources().getString(R.string.confirm_local)))                                                            
		.setPositiveButton(getResources().getString(R.string.yes)                                                                           
			, new DialogInterface.OnClickListener() {                                                                      
				@Override                                                                                                                       
				public void onClick(DialogInterface dialog, int id) {                                               
					// User wants to stop the online game.
					mApp.mGameBroker.notifyForceStop();	
					setOnlineGameOff();
				}                                                                                                                               
			})                                                                                                                                  
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {                                   
				@Override                                                                                                                       
				public void onClick(DialogInterface dialog, int id) {                                               
					mLocalMode.setChecked(false);
				}                                                                                                                               
			}).show();                                                                                                                          
	}

	/**
	 * Exit-able Dialog.
	 */
	private void confirmQuitApp()
	{
		// During an online game, quitting first tells the peer and restores the local players. The
		// dialog click runs on the UI thread, so setOnlineGameOff's posted work runs at once,
		// before finish.
		new AlertDialog.Builder(this, R.style.AlertDialogStyle)
		.setIcon(R.drawable.ic_toast)
		.setView(getMessageView(getResources().getString(R.string.confirm_quit)))                                                            
		.setPositiveButton(getResources().getString(R.string.yes)                                                                           
				, new DialogInterface.OnClickListener() {                                                                      
					@Override                                                                                                                       
					public void onClick(DialogInterface dialog, int id) {                                               
						// User wants to quit everything.
						if (mApp.isOnlineGameOn)
						{
							mApp.mGameBroker.notifyForceStop();	
							setOnlineGameOff();
						}
						finish();
					}                                                                                                                               
				})                                                                                                                                  
				.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {                                   
					@Override                                                                                                                       
					public void onClick(DialogInterface dialog, int id) {                                               
					}                                                                                                                               
				}).show();                                                                                                                          
	}
	
	public void acceptFinishGame()
	{
		// Shows the finish-game message; either button just closes the dialog.
		new AlertDialog.Builder(this, R.style.AlertDialogStyle)
		.setIcon(R.drawable.ic_toast)
		.setView(getMessageView(getResources().getString(R.string.finish_game)))                                                            
		.setPositiveButton(getResources().getString(R.string.yes)                                                                           
			, new DialogInterface.OnClickListener() {                                                                      
				@Override                                                                                                                       
				public void onClick(DialogInterface dialog, int id) {
				}                                                                                                                               
			})                                                                                                                                  
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {                                   
				@Override                                                                                                                       
				public void onClick(DialogInterface dialog, int id) {                                               
				}                                                                                                                               
			}).show();                                                                                                                          
	}
	
	/**
	 * Message view
	 */
	public View getMessageView(String msg) {
		// Builds the dialog body: a horizontal row with the toast icon and 18 sp text, wrapped in
		// a scroll view with a tiled fabric background. The margins and padding are raw pixels.
		ScrollView rootView = new ScrollView(this);
		
		LinearLayout mainView = new LinearLayout(this);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER_VERTICAL; 
		lparams.setMargins(12, 12, 12, 12); 
		
		// Toast image at mainView
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.ic_toast);
		mainView.addView(iv, lparams); 
		
		// Toast text at mainView
		TextView tv = new TextView(this);
		tv.setText(msg);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv.setTextColor(getResources().getColor(R.color.blue4));
		mainView.addView(tv, lparams);
		
		// mainView into rootView 
	    Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_fabric); 
	    BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
	    bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		rootView.setBackgroundDrawable(bitmapDrawable);
		rootView.setPadding(24,12,24,12);
		rootView.addView(mainView);
		
		return rootView;
	}
	
	@Override
	protected void onResume() {
		Utils.Logs.d("GameActivity.onResume");
		
		// Register current activity
		mApp.setCurrentTopActivity(this);

		// Resume screen
		mReversiView.resume(Pref.getState(getApplicationContext()));
		
		// The camera resumes only if it was left on; onPause pauses it whatever its state.
		if (mApp.isCameraOn() && mCamManager != null)
			mCamManager.onResume();
		
		super.onResume();
	}
	@Override
	protected void onPause() {
		Utils.Logs.d("GameActivity.onPause");
		
		// Unregisters only when this activity is still the one registered.
		clearCurrentTopActivity();
		
		// Backup game progress
		Pref.setState(getApplicationContext(), mReversiView.getState());
		
		mReversiView.pause();
		if (mCamManager != null)
			mCamManager.onPause();
		
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		clearCurrentTopActivity();
		
		// Both clocks are stopped on destroy; each is checked for null first.
		if (mChronometer != null)
			mChronometer.stop();
		if (mTurnChronometer != null)
			mTurnChronometer.stop();
		
		super.onDestroy();
	}
	
	private void clearCurrentTopActivity()
	{
		// Unregister current activity
		Activity currActivity = mApp.getCurrentTopActivity();
		// Clears the registration only when this activity still holds it, so an activity that
		// registered itself later keeps its entry.
		if (currActivity != null && currActivity.equals(this))
			mApp.setCurrentTopActivity(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Menu toggles the toolbar but returns false, so the key is not consumed. Back is consumed
	    // and opens the quit dialog. Every other key also returns false without reaching the
	    // superclass.
	    if(keyCode == KeyEvent.KEYCODE_MENU) 
	       {
	    	toggleToolbar();
	       }
	    else if(keyCode == KeyEvent.KEYCODE_BACK) 
	       {
	    	confirmQuitApp();
	        return true;
	       }
	    
	    return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    switch (requestCode) {
	    case 1:
	        // Request 1 is the settings screen opened from the toolbar, so the preferences are
	        // reloaded.
	        UserSettings.refreshPreferences(this);
	        break;
	    case 20:
	        // Request 20 carries a file choice. A cancel shows a toast; any other result hands the
	        // returned intent to the application to start the transfer.
	        if(resultCode == Activity.RESULT_CANCELED)
	        {
	        	String msg = getResources().getString(R.string.choose_file_cancel);
	        	Utils.Logs.d(TAG, msg);
	        	Utils.showToastMessage(this, msg, Toast.LENGTH_LONG);
	        }
	        else
	        	mApp.startGrantFileTransfer(data);
	    default:
	    }
	}
	
	private void openPref() {
		Intent intent = new Intent(ActivityGame.this, Pref.class);
		startActivity(intent);
	}
	
	public void showWinner(String msg) {
	    TextView txt = (TextView)findViewById(R.id.txtWinner);
	    txt.setText(msg);
	    // The fade-in runs only when the text was hidden, so calling this again just replaces the
	    // message.
	    if (txt.getVisibility() == View.INVISIBLE) {
	    	txt.setVisibility(View.VISIBLE);
	    	// fade-in'ed
	    	txt.startAnimation(mAnimWinner);
	    } 

	    View vwBack = findViewById(R.id.vwBack);
	    // The gray backdrop fades in behind the winner text the first time it is shown.
	    if (vwBack.getVisibility() == View.INVISIBLE) {
	    	// Go to grayed screen
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.grayin);
			vwBack.startAnimation(anim);
	    	vwBack.setVisibility(View.VISIBLE);
	    } 
	}

	public void hideWinner(String msg) {
	    TextView txt = (TextView)findViewById(R.id.txtWinner);
	    // Each element fades out only if it is visible, then becomes INVISIBLE so showWinner
	    // animates it again next time.
	    if (txt.getVisibility() == View.VISIBLE) {
	    	// fade-out
	    	txt.startAnimation(mAnimFadeOut);
	    	txt.setVisibility(View.INVISIBLE);
	    } 

	    View vwBack = findViewById(R.id.vwBack);
	    if (vwBack.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.grayout);
			vwBack.startAnimation(anim);
	    	vwBack.setVisibility(View.INVISIBLE);
	    } 
	}

	public void alarmGameOver() {
		// Freezes the game clock and the turn clock, then plays the win sound.
		mChronometer.stop();
		mTurnChronometer.stop();
		mApp.playSound(MainApp.SOUND_WIN);
	}
	
	private String getLocalPlayers()
	{
		String s = "";
		String[] cName = getResources().getStringArray(R.array.kind_players);
		try {
			// Player ids index the kind_players array with an offset of one, so id "-1" maps to
			// entry 0 and id "9" to entry 10.
			String p1 = cName[Integer.parseInt(Pref.getPlayer1(mApp)) + 1];
			String p2 = cName[Integer.parseInt(Pref.getPlayer2(mApp)) + 1];
			 s = p1 + " " + getString(R.string.versus) + " " + p2;
		} catch(ArrayIndexOutOfBoundsException e) {
			// Invalid preference values
			Pref.setDefaultPlayer(mApp);
			s = getLocalPlayers();
		}
		return s;
	}
	
	// ==============================================================
    // TOP toolbar 
    // ==============================================================
	private View getTopHeadView() {
    	// Lays out the header left to right with RIGHT_OF rules: settings button, swatch icon,
    	// clock column, sound toggle, volume slider. The reset button is pinned to the right edge
    	// and the mode toggle sits left of it. Each view is given an explicit id so these rules
    	// can refer to it.
    	RelativeLayout topHeader = new RelativeLayout(this);
    	
    	final ImageButton btnPref = new ImageButton(this);
    	btnPref.setId(0x01);
	    btnPref.setImageResource(R.drawable.ic_settings_janus);
	    btnPref.setScaleType(ImageView.ScaleType.FIT_XY);
    	btnPref.setPadding(8,6,4,6);
	    btnPref.setBackgroundColor(Color.TRANSPARENT);
	    btnPref.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
				openPref();
	    	  }});
    	
	    // 36 converted to pixels by Utils.getPixels; it sizes the square settings button, swatch
	    // icon and sound toggle, and is later reassigned for the mode toggle.
	    int sz = Utils.getPixels(this, 36);
	    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(sz, sz);
	    rp.setMargins(8, 0, 0, 0);
	    rp.addRule(RelativeLayout.CENTER_VERTICAL);
	    topHeader.addView(btnPref, rp); 
	    
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.ic_swatch);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setPadding(0,0,0,0);
		iv.setBackgroundColor(Color.TRANSPARENT);
		iv.setId(0x02);
		RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(sz, sz);
		rp1.setMargins(12, 0, 0, 0);
	    rp1.addRule(RelativeLayout.CENTER_VERTICAL);
	    rp1.addRule(RelativeLayout.RIGHT_OF, btnPref.getId());
		topHeader.addView(iv, rp1);

	    LinearLayout timerLayout = new LinearLayout(this);
	    timerLayout.setOrientation(LinearLayout.VERTICAL);
	    timerLayout.setId(0x03);
	    mChronometer = new Chronometer(this);
	    mChronometer.setTextColor(Color.LTGRAY);
	    mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	    mChronometer.setId(0x03);
	    // Both clocks run from creation. restartGame resets the game clock and resetMoveTimer
	    // resets the turn clock.
	    mChronometer.start();
	    timerLayout.addView(mChronometer);
	    mTurnChronometer = new Chronometer(this);
	    mTurnChronometer.setTextColor(Color.GREEN);
	    mTurnChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	    mTurnChronometer.start();
	    timerLayout.addView(mTurnChronometer);
	    
	    RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    rp2.setMargins(2, 0, 0, 0);
	    rp2.addRule(RelativeLayout.CENTER_VERTICAL);
	    rp2.addRule(RelativeLayout.RIGHT_OF, iv.getId());
	    topHeader.addView(timerLayout, rp2);
	    
	    ToggleButton checkSound = new ToggleButton(this);
	    checkSound.setId(0x04);
	    checkSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_sound));
	    // The initial state is set before the listener is attached, so it does not write the sound
	    // setting back.
	    checkSound.setChecked(mApp.isSoundOn());
	    checkSound.setTextOn("");
	    checkSound.setTextOff("");
	    checkSound.setTextColor(Color.TRANSPARENT);
	    checkSound.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
	    	// Sound on/off
	    	public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
	    		mApp.setSoundOn(isChecked);
	    	}});
	    
	    RelativeLayout.LayoutParams rp3 = new RelativeLayout.LayoutParams(sz, sz);
	    rp3.setMargins(48, 0, 0, 0);
	    rp3.addRule(RelativeLayout.CENTER_VERTICAL);
	    rp3.addRule(RelativeLayout.RIGHT_OF, timerLayout.getId());
	    topHeader.addView(checkSound, rp3);
        
	    final SeekBar sbVolume = new SeekBar(this);
	    sbVolume.setPadding(0, 0, 0, 0);
	    final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	    // The slider covers the full music-stream range. Each change sets that stream's volume
	    // with flags 0, so no system volume panel or sound appears.
	    sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

	    sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

	    RelativeLayout.LayoutParams rp4 = new RelativeLayout.LayoutParams(Utils.getPixels(this, 100), Utils.getPixels(this, 30));
	    rp4.setMargins(4, 0, 0, 0);
	    rp4.addRule(RelativeLayout.CENTER_VERTICAL);
	    rp4.addRule(RelativeLayout.RIGHT_OF, checkSound.getId());
	    topHeader.addView(sbVolume, rp4);
	    
	    // 40 converted to pixels gives the size of the square reset button at the right edge.
	    int hpx = Utils.getPixels(this, 40);
	    RelativeLayout.LayoutParams rp5 = new RelativeLayout.LayoutParams(hpx, hpx);
	    rp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);              // Move to right.
	    
	    topHeader.setBackgroundColor(Color.DKGRAY);
	    
	    final ImageButton btnReset = new ImageButton(this);
	    btnReset.setId(0x05);
	    btnReset.setImageResource(R.drawable.ic_action_reset);
	    btnReset.setScaleType(ImageView.ScaleType.FIT_XY);
	    btnReset.setPadding(0,6,12,6);
	    btnReset.setBackgroundColor(Color.TRANSPARENT);
	    btnReset.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
					String msg = getResources().getString(R.string.game_start_local);
					// In online mode the broker is asked to start a game, with the current online
					// flag and whether a game is in progress. The toast says whether the user
					// waits to join or waits for another game. In local mode the board restarts at
					// once and the toast names the two local players.
					if (isOnlineGameEnabled())
					{
						if (!mApp.isOnlineGameOn)
						{
							msg = getResources().getString(R.string.wait_game_in); 
						} else {
							msg = getResources().getString(R.string.wait_another_game);
						}
						mApp.mGameBroker.requestGameStart(mApp.isOnlineGameOn, mReversiView.isGameOn());
					} else {
						msg += "\n("+getLocalPlayers()+")";
						restartGame();
					}
					Utils.showGameToast(ActivityGame.this, msg);
				}});
	    topHeader.addView(btnReset, rp5);
	    
	    // Game Mode
	    mLocalMode = new ToggleButton(this);
	    mLocalMode.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_local_mode));
	    // Starts checked, meaning local mode, and is set before its listener exists so no toast or
	    // restore runs at creation.
	    mLocalMode.setChecked(true);
	    mLocalMode.setTextOn("");
	    mLocalMode.setTextOff("");
	    mLocalMode.setTextColor(Color.TRANSPARENT);
	    mLocalMode.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
	    	// Game Mode
	    	public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
	    		String msg = getResources().getString(R.string.local_mode);
	    		// Switching to online mode needs a connection. Without one the toggle is checked
	    		// again, which fires this listener with the checked branch, before the
	    		// connect_retry toast.
	    		if (!isChecked)
	    		{
	    			if (mApp.isConnected())
	    				msg = getResources().getString(R.string.enabled_online);
	    			else
	    			{
	    				mLocalMode.setChecked(true);
	    				msg = getResources().getString(R.string.connect_retry);
	    			}
	    		} else {
	    			// A running online game needs confirmation, and that path returns without a
	    			// toast. Otherwise the local players are restored right away.
	    			if (mApp.isOnlineGameOn)
	    			{
	    				confirmForceStopGame();
	    				return;
	    			} else {
	    				setOnlineGameOff();
	    			}
	    		}
				Utils.showGameToast(ActivityGame.this, msg);
	    	}});
	    
	    // Reassigned to 32 in pixels so the mode toggle is slightly smaller than the earlier
	    // square items.
	    sz = Utils.getPixels(this, 32);
	    RelativeLayout.LayoutParams rp6 = new RelativeLayout.LayoutParams(sz, sz);
	    rp6.setMargins(0, 0, 24, 0);
	    rp6.addRule(RelativeLayout.CENTER_VERTICAL);
	    rp6.addRule(RelativeLayout.LEFT_OF, btnReset.getId());
	    topHeader.addView(mLocalMode, rp6);
	    
    	return topHeader;
    }
    
    public void resetMoveTimer()
    {
    	// Moving the base to the current time restarts the turn clock from zero.
    	mTurnChronometer.setBase(SystemClock.elapsedRealtime());
    	mTurnChronometer.start();
    }
	   
	public void showToolbar()
	{
		isToolbarVisible = true;
    	// Slides up from three toolbar heights below with a bounce over 500 ms; fill-after keeps
    	// the end position after the animation ends.
    	TranslateAnimation animate = new TranslateAnimation(0,0,mToolbar.getHeight()*3,0);
        animate.setDuration(500);
        animate.setInterpolator(new BounceInterpolator());
        animate.setFillAfter(true);
        mToolbar.clearAnimation();
        mToolbar.startAnimation(animate); 
        mToolbar.setVisibility(View.VISIBLE);
	}
	
	public void hideToolbar()
	{
    	isToolbarVisible = false;
    	// Hide toolbar
    	TranslateAnimation animate = new TranslateAnimation(0,0,0,mToolbar.getHeight()*2);                 
        animate.setDuration(500);
        animate.setFillAfter(true);
        mToolbar.clearAnimation();
        mToolbar.startAnimation(animate);
        mToolbar.setVisibility(View.GONE);
	}
	
	public void toggleToolbar()
	{
        // Hiding also cancels a pending auto-hide. Showing schedules a new one 5000 ms later.
        if (isToolbarVisible)
        {
        	mToolbarHandler.removeCallbacks(mToolbarHideThread);
        	hideToolbar();
        }
        else
        {
        	showToolbar();
    		mToolbarHandler.postDelayed(mToolbarHideThread, 5000);
        }
	}

	/**
	 * replace currentView with newView.
	 */
	public static class ViewGroupUtils {
	    /**
	     * The new view takes the old view's index in the same parent. It is removed from any
	     * parent it already has first, because Android refuses to add a view that already has a
	     * parent. Nothing happens when the old view has no parent.
	     */
	    public static void replaceView(View currentView, View newView) {
	        ViewGroup parent = getParent(currentView);
	        if (parent == null) {
	            return;
	        }
	        final int index = parent.indexOfChild(currentView);
	        removeView(currentView);
	        removeView(newView);
	        parent.addView(newView, index);
	    }
	    public static ViewGroup getParent(View view) {
	        return (ViewGroup)view.getParent();
	    }
	    public static void removeView(View view) {
	        ViewGroup parent = getParent(view);
	        if (parent != null) {
	            parent.removeView(view);
	        }
	    }
	}
	
    public void addHistory(CellStatus s, int r, int c)
    {
    	// The list is created lazily. Each entry moves both indices to the newest entry, so three
    	// placements after clearHistory leave both at 2.
    	if (mHistory == null)
    		mHistory = new ArrayList<CellHistory>();
    	
    	CellHistory ch = new CellHistory(s,r,c);
    	mHistory.add(ch);
    	mCurrIndex++;
    	mReplayIndex = mCurrIndex;
    }
    public void clearHistory()
    {
    	if (mHistory != null)
    	{
    		// The list is dropped as well as emptied, so the next addHistory creates a fresh one.
    		mHistory.clear();
    		mHistory = null;
    	}
    	// a new game's first placement is index 0 again
    	mCurrIndex = -1;
    	mReplayIndex = -1;
    }
    public void undo()
    {
    	// Steps the cursor back two entries, and only from 2 or above, so it never drops below 0.
    	// For example a cursor at 4 moves to 2, and a cursor at 1 does not move.
    	if (mReplayIndex >= 2)
    	{
    		mReplayIndex--;
    		mReplayIndex--;
    		replay();
    	}
    }
    public void redo()
    {
    	// Redo moves forward two entries, mirroring undo, only while an undo is left to take back,
    	// so the index never passes the last entry.
    	if (mReplayIndex < mCurrIndex)
    	{
    		mReplayIndex++;
    		mReplayIndex++;
    		replay();
    	}
    }
    
    private void replay()
    {
    	// Walks the history from the start and logs each entry up to and including the cursor,
    	// printing the row before the column. A cursor of 1 logs entries 0 and 1.
    	if (mHistory != null)
    	{
    		int idx = 0;
    		for(CellHistory c : mHistory)
    		{
    			if (idx <= mReplayIndex)
    				Utils.Logs.i("HISTORY ["+idx+"]: ["+c.getStatus()+"], ("+c.getPoint().y+","+c.getPoint().x+")");
    			else
    				break;
    			idx++;
    		}
    	}
    }
    
    public View getToolbarView() 
    {
    	// Builds the alternative toolbar on a new horizontal layout that starts out GONE.
    	LinearLayout toolView = new LinearLayout(this);
    	return (getToolbarView(toolView));
    }
    
	public View getToolbarView(LinearLayout toolView) 
	{
	    LinearLayout.LayoutParams toolPaneParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
	    		new int[]{Color.DKGRAY, Color.LTGRAY});
	    gd.setCornerRadius(8f);
	    // A dark-to-light gray vertical gradient with 8 px corners; an alpha of 96 of 255 makes it
	    // about 38% opaque.
	    gd.setAlpha(96);
	    toolView.setBackgroundDrawable(gd);
	    toolView.setLayoutParams(toolPaneParam);
	    toolView.setOrientation(LinearLayout.HORIZONTAL);
	    toolView.setVerticalGravity(Gravity.CENTER_VERTICAL);
	    toolView.setVisibility(View.GONE);
	    
	    final ImageButton btn = new ImageButton(this);
	    btn.setImageResource(R.drawable.ic_buddy);
	    btn.setScaleX(0.75f);
	    btn.setScaleY(0.75f);
	    btn.setPadding(16,0,16,0);
	    btn.setBackgroundColor(Color.TRANSPARENT);
	    btn.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
				}});
	    
	    	toolView.addView(btn);

	    final ImageButton btn1 = new ImageButton(this);
	    btn1.setImageResource(R.drawable.ic_chat);
	    btn1.setScaleX(0.75f);
	    btn1.setScaleY(0.75f);
	    btn1.setPadding(16,0,16,0);
	    btn1.setBackgroundColor(Color.TRANSPARENT);
	    btn1.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
			}});
	    toolView.addView(btn1);
	    
	    final ImageButton btn2 = new ImageButton(this);
	    btn2.setImageResource(R.drawable.ic_cam);
	    btn2.setScaleX(0.75f);
	    btn2.setScaleY(0.75f);
	    btn2.setPadding(16,0,16,0);
	    btn2.setBackgroundColor(Color.TRANSPARENT);
	    btn2.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
	    	    // Show camera window
	    		    toggleLiveCamOn();
	    	    }});
	    toolView.addView(btn2);
	    
	    final ImageButton btn3 = new ImageButton(this);
	    btn3.setImageResource(R.drawable.ic_file);
	    btn3.setScaleX(0.75f);
	    btn3.setScaleY(0.75f);
	    btn3.setPadding(16,0,0,0);
	    btn3.setBackgroundColor(Color.TRANSPARENT);
	    btn3.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
	    	     // Toggle notification bar
	    		  mNotiManager.toggleNotiBar();
				}});
	    toolView.addView(btn3);
	    
		final ImageButton btn4 = new ImageButton(this);
	    btn4.setImageResource(R.drawable.ic_settings);
	    btn4.setScaleX(0.75f);
	    btn4.setScaleY(0.75f);
	    btn4.setPadding(16,0,0,0);
	    btn4.setBackgroundColor(Color.TRANSPARENT);
	    btn4.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
				openPref();
	    	  }});
	    toolView.addView(btn4);
	    
	    // The weight-1 spacer takes the free width, which pushes the close button to the right
	    // end.
	    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, 1);
	    slp.weight = 1.0f;
	    TextView spacer = new TextView(this);
	    spacer.setText("");
	    spacer.setTextColor(Color.TRANSPARENT);
	    toolView.addView(spacer, slp);
	    
	    final ImageButton btn_close = new ImageButton(this);
	    btn_close.setImageResource(R.drawable.ic_quit);
	    btn_close.setScaleX(0.75f);
	    btn_close.setScaleY(0.75f);
	    btn_close.setBackgroundColor(Color.TRANSPARENT);
	    btn_close.setOnClickListener(new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
	    		 // Cancels the pending auto-hide and hides mToolbar, the layout's controls bar
	    		 // that the auto-hide also targets.
	    		 mToolbarHandler.removeCallbacks(mToolbarHideThread); 
	    		 hideToolbar();
				}});
	    toolView.addView(btn_close);
	    
		return toolView;
	}
}
