/*
 * Drives the main map screen of the walking app: a five-page ViewFlipper (home, map, points of
 * interest, friends, mails) over a bound WalkingAboutServ that supplies location, sensors, speech,
 * friends, points and HTTP traffic. The service arrives asynchronously through mServConn, and
 * until then mService is null, so handlers check hasService or mService before using it. Service
 * events come back as broadcasts registered in onResume and routed by onIntentReceived, which
 * refreshes the map overlays and list adapters or drains finished HTTP requests tagged with this
 * activity's originator id. A self-reposting Handler timer refreshes friend data, point distances
 * and the direction arrow, at a period that page flips and directionsToPoi change. Lifecycle,
 * click, page-flip and HTTP events are also passed to every SubPage in mSubPages.
 */
package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.friends.FriendsAdapter;
import biz.velnovia.wa_lib.friends.FriendsList;
import biz.velnovia.wa_lib.friends.FriendsOverlay;
import biz.velnovia.wa_lib.groups.GroupList;
import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.mails.MailsList;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiFilter;
import biz.velnovia.wa_lib.pois.PoiFilterList;
import biz.velnovia.wa_lib.pois.PoisOverlay;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.AppUpdateActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Is its own OnClickListener for header buttons, map details and the page-select dialog, so
 * onClick dispatches on the view id.
 */
public class WalkingAboutActivity extends MapActivity implements View.OnTouchListener, View.OnClickListener 
{	
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onMenuItemSelected.
	 */
	public static final int MNU_EXIT = 0;
	public static final int MNU_SATELLITE = 1;	
	public static final int MNU_PREFERENCES = 2;
	public static final int MNU_UPDATEADD = 3;	
	public static final int MNU_LOGOUT = 4;
	/**
	 * Request code for the sound recorder; onActivityResult only handles this code.
	 */
	private static final int ACTIVITY_RECORD_SOUND = 1;
	private static final int ACTIVITY_IMAGE_CAPTURE = 2;
	/**
	 * Ids for showDialog and myShowDialog, matched in onCreateDialog, onPrepareDialog and
	 * mDialogClick; any other id makes onCreateDialog return null.
	 */
	protected static final int DIALOG_MAIL_READ = 1;
	protected static final int DIALOG_MAIL_EDITOR = 2;
	protected static final int DIALOG_LOGIN_USER = 3;
	protected static final int DIALOG_REGISTER_USER = 4;

	/**
	 * Child positions in the flipper, compared with getDisplayedChild and passed to
	 * setDisplayedChild, so they must follow the child order of the layout.
	 */
	protected static final int FLIP_PAGE_HOME = 0;
	protected static final int FLIP_PAGE_MAP = 1;
	protected static final int FLIP_PAGE_POIS = 2;
	protected static final int FLIP_PAGE_FRIENDS = 3;
	protected static final int FLIP_PAGE_MAILS = 4;

	/**
	 * Passed as extras to AppUpdateActivity by menuEventUpdateApp.
	 */
	private static final String APK_NAME = "WalkingAbout2";
	private static final String APK_URL = "http://dev.appsite.example/upload/android/";
	WalkingAboutServ mService = null;
	/**
	 * Tag put on this activity's HTTP requests and matched against the origin extra of HTTP
	 * broadcasts; it stays 0 until the service connects.
	 */
	private int mHttpReqOrigin = 0;

	private ViewFlipper mFlipper = null;
	private Dialog mPageSelectDialog = null;
	private LinearLayout mGetDirectLayout = null;
	private ImageButton mGetDirectICompass = null;
	/**
	 * Point shown in the direction panel; while non-null the timer updates its reference and the
	 * arrow, and page flips keep the faster timer period.
	 */
	private Poi mGetDirectPoi = null;
	private TextView mGetDirectAngle = null;

	private MapView mMap = null;
	private LinearLayout mMapDetailsCont = null;
	private MyLocationOverlay mMyLocOverlay = null;	
	private FriendsOverlay mFriendsOverlay = null;
	private PoisOverlay mPoisOverlay = null;
	/**
	 * Set by onPoiTapped and onFriendTapped; decides whether a click on the map detail icon opens
	 * the point choices or the friend choices.
	 */
	private boolean mPopupItemIsPoi = true;
	private FriendsAdapter mFriendsAdapter = null;
	/**
	 * Time in ms of the last friend refresh; starting at 0 makes the first timer tick after the
	 * service connects pass the 60 s check.
	 */
	private long mFriendsLastUpdate = 0;
	/**
	 * Records the last id given to myShowDialog, because the shared mDialogClick listener reads it
	 * to tell the login dialog from the register dialog.
	 */
	private int mLastDialogShow = 0;
	private Dialog mCurrentDialog = null;
	/**
	 * Filled in onCreate in the order home, points, mail, and every lifecycle and event fan-out
	 * goes through this list in that order.
	 */
	private ArrayList<SubPage> mSubPages = new ArrayList<SubPage>();
	private HomeSubPage mHomeSubPage = new HomeSubPage();
	private PoiSubPage mPoiSubPage = new PoiSubPage();

	private MailSubPage mMailSubPage = new MailSubPage();

	
	protected boolean hasService()
	{
		return mService!=null;
	}
	
	protected WalkingAboutServ getService()
	{
		return mService;
	}
	
	protected int getRequestOrigin()
	{
		return mHttpReqOrigin;
	}
	
	protected ViewFlipper getFlipper()
	{
		return mFlipper;
	}
	
	/**
	 * Default group passed to the service on connect; subclasses can override it, and -1 is sent
	 * as is.
	 */
	public int getCustomFilterGroup()
	{
		return -1;
	}
	
	/**
	 * Default fixed group set for the service on connect; the base class sends null.
	 */
	public int[] getCustomFilterGroups()
	{
		return null;
	}

	/**
	 * Login and register dialogs must be opened through here rather than showDialog, or
	 * mDialogClick will read a stale mLastDialogShow and do the wrong action or none.
	 */
	public void myShowDialog(int id)
	{
		mLastDialogShow = id;
		showDialog(id);
	}
	
	/**
	 * Positive-button listener shared by the login and register dialogs; which dialog fired is
	 * taken from mLastDialogShow, not from the dialog argument.
	 */
	protected DialogInterface.OnClickListener mDialogClick = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int which) 
		{			
			Dialog dlg = (Dialog)dialog;
			switch(mLastDialogShow)
			{
			case DIALOG_REGISTER_USER:
				String firstname = ((EditText)dlg.findViewById(R.id.DlgRegisterFirstName)).getText().toString();
				String lastname = ((EditText)dlg.findViewById(R.id.DlgRegisterLastName)).getText().toString();
				String username = ((EditText)dlg.findViewById(R.id.DlgRegisterUsername)).getText().toString();
				String password = ((EditText)dlg.findViewById(R.id.DlgRegisterPassword)).getText().toString();
				// Stores the register form on the home page, then asks the service whether the
				// username is taken; the answer comes back as an HTTP broadcast tagged with
				// mHttpReqOrigin.
				mHomeSubPage.setUsernamePassword(username, password);
				mHomeSubPage.setFirstLastName(firstname, lastname);				
				mService.requestCheckMailExists(username,mHttpReqOrigin); // See WalkingAboutActivity.onHttpRequestReceived
				break;
			case DIALOG_LOGIN_USER:
				String username2 = ((EditText)dlg.findViewById(R.id.DlgLoginUsername)).getText().toString();
				String password2 = ((EditText)dlg.findViewById(R.id.DlgLoginPassword)).getText().toString();
				mHomeSubPage.setUsernamePassword(username2, password2);
				// The login request goes out only when the home page accepts the entered
				// credentials; otherwise nothing is sent.
				if(mHomeSubPage.validateAuthentication(username2, password2))
					mService.getConnectionServ().execLoginReq(username2,password2);
				break;
			}			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d("Walking", "WalkingAboutActivity.onCreate");
		// The window feature has to be requested before setContentView; it enables the title-bar
		// spinner toggled by the HTTP running and idle broadcasts.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);			
		
		String appnamevers = String.format("%s %s", getString(R.string.SysAppName), getString(R.string.SysAppVersion));
		setTitle(appnamevers);		
						
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		findViewById(R.id.MainWalkingButt).setOnClickListener(this);
		findViewById(R.id.MainPrevPage).setOnClickListener(this);
		findViewById(R.id.MainNextPage).setOnClickListener(this);
		findViewById(R.id.MainCurrentPage).setOnClickListener(this);
		findViewById(R.id.MainUpdateSearch).setOnClickListener(this);
		findViewById(R.id.MainHeadTtsControl).setOnClickListener(this);
		findViewById(R.id.MainHeadWhatIsThis).setOnClickListener(this);
		((Spinner)findViewById(R.id.MainDistanceSearch)).setOnItemSelectedListener(mSelectListener);
		((SeekBar)findViewById(R.id.MainHeadFilterTresh)).setOnSeekBarChangeListener(mSeekChanged);	
		mGetDirectLayout = (LinearLayout)findViewById(R.id.MainGetDirectionLayout);
		mGetDirectICompass = (ImageButton)findViewById(R.id.MainGetDirCompass);
		findViewById(R.id.MainGetDirMainIcon).setOnClickListener(this);
		mGetDirectAngle = (TextView)findViewById(R.id.MainGetDirAngle);
		mFlipper = (ViewFlipper)findViewById(R.id.MainViewFlipper);

		// The points and friends list views may be missing from the layout, so each is wired only
		// when found; without the friends list mFriendsAdapter stays null here.
		if(findViewById(R.id.MainPoisListView)!=null)
		{
			((ListView)findViewById(R.id.MainPoisListView)).setOnItemClickListener(mClickListener);
		}
		
		if(findViewById(R.id.MainFriendsList)!=null)
		{
			((ListView)findViewById(R.id.MainFriendsList)).setOnItemClickListener(mClickListener);
			mFriendsAdapter = new FriendsAdapter(this, (ListView)findViewById(R.id.MainFriendsList));
		}

		// Satellite mode starts from the saved preference, default off; the menu toggle changes
		// only the map, not the preference.
		boolean satellite = p.getBoolean(getString(R.string.PrefsTrackingSatelliteKey), false);
		mMap = (MapView)findViewById(R.id.MainMapView);
		mMap.setSatellite(satellite);
		mMap.setBuiltInZoomControls(true); 
		mMyLocOverlay = new MyLocationOverlay(this, mMap);
		mMap.getOverlays().add(mMyLocOverlay);

		// When the first location fix arrives, the map centers on it once at zoom level 13.
		mMyLocOverlay.runOnFirstFix(new Runnable() { 
			public void run() { 
				mMap.getController().animateTo(mMyLocOverlay.getMyLocation()); 
				mMap.getController().setZoom(13);				
			} 
		});
		
		mMapDetailsCont = (LinearLayout)findViewById(R.id.MainMapDettContain);
		findViewById(R.id.MainMapDettIcon).setOnClickListener(this);
		
		// The sub pages get onCreate only after the main views exist, since they share this
		// activity's layout.
		mSubPages.add(mHomeSubPage);
		mSubPages.add(mPoiSubPage);
		mSubPages.add(mMailSubPage);
		for(int i=0;i<mSubPages.size();i++)
		{
			mSubPages.get(i).onCreate(this);
		}

		// The distance spinner is restored from preferences only on a fresh start, not when the
		// activity is recreated from saved state.
		if(savedInstanceState==null)
		{
			// load Spinner selection
			String distkey = p.getString(getString(R.string.PrefsSearchDistanceKey), getString(R.string.PrefsSearchDistanceDefault));
			// Fallback used when the stored preference is not a number; parse errors are only
			// logged.
			int distdef = 5000;
			try{
				distdef = Integer.parseInt(distkey);
			}catch (Exception e) {
				Log.d("WalkingAboutActivity", "onCreate "+getString(R.string.PrefsSearchDistanceKey)+" "+e.getMessage());
			}
			int[] distconv = getResources().getIntArray(R.array.MainDistanceSearchConv);
			// Picks the spinner row whose value in MainDistanceSearchConv equals the preference,
			// e.g. value 5000 at position 2 selects row 2; with no match the selection stays as it
			// is, and with duplicates the last match wins.
			for(int i=0; i<distconv.length; i++)
			{
				if(distdef==distconv[i])
				{
					((Spinner)findViewById(R.id.MainDistanceSearch)).setSelection(i);
				}
			}
		}

		findViewById(R.id.MainViewLayout).setOnTouchListener(this);
		
		// Binding is asynchronous: mService stays null until mServConn.onServiceConnected, and
		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(this, WalkingAboutServ.class), mServConn, Context.BIND_AUTO_CREATE);	
	}
			
	@Override
	protected void onResume() 
	{		
		Log.d("Walking", "WalkingAboutActivity.onResume");				
		// One receiver is registered once per action; the single unregisterReceiver in onPause
		// removes all of these registrations together.
		this.registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_NET_CHANGED"));
		this.registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_FRIENDS_UPDATED"));
		this.registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_POIS_UPDATED"));
		this.registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
		this.registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		this.registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_IS_RUNNING"));
		this.registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_IS_IDLE"));
		this.registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_LOC_CHANGED"));	

		mMyLocOverlay.enableMyLocation(); // enable compass and location tracking
		mMyLocOverlay.enableCompass();
		
		// Starts the self-reposting timer loop; onPause removes it, so it runs only while the
		// activity is resumed.
		mTimerHandler.postDelayed(mRunnable, mTimerTime); // avvia il timer
		for(int i=0;i<mSubPages.size();i++)
		{
			mSubPages.get(i).onResume();
		}

		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{		
		Log.d("Walking", "WalkingAboutActivity.onPause");

		// The timer, location and compass tracking stop before the sub pages pause, and broadcasts
		// stop only after that.
		mTimerHandler.removeCallbacks(mRunnable);		
		mMyLocOverlay.disableMyLocation(); // disable compass and location tracking
		mMyLocOverlay.disableCompass();
		for(int i=0;i<mSubPages.size();i++)
		{
			mSubPages.get(i).onPause();
		}
		this.unregisterReceiver(mBroadRecv);
		
		super.onPause();
	}	
	
	@Override
	protected void onDestroy() 
	{	
		Log.d("Walking", "WalkingAboutActivity.onDestroy");
		// Unbinding here matches the bindService in onCreate; stopping the service is left to
		// menuEventExit.
		unbindService(mServConn);
		for(int i=0;i<mSubPages.size();i++)
		{
			mSubPages.get(i).onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
						
		// Canceled results are ignored; a successful recording is mailed by sendVocalNote.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case ACTIVITY_RECORD_SOUND:
				sendVocalNote(data);
				break;			
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		menu.add(0 , MNU_EXIT, 0,
				getString(R.string.MainMenuExit)).setIcon(
						android.R.drawable.ic_menu_close_clear_cancel);
		
		MenuItem satelliteItem = menu.add(0 , MNU_SATELLITE, 0,
				getString(R.string.MainMenuSatellite)).setIcon(
						android.R.drawable.ic_menu_mapmode); 
		satelliteItem.setCheckable(true);
		// The satellite item's check mark is set from the map's current mode when the menu is
		// built.
		satelliteItem.setChecked(mMap.isSatellite());
		
		menu.add(0 , MNU_PREFERENCES, 0,
				getString(R.string.MainMenuPrefs)).setIcon(
						android.R.drawable.ic_menu_preferences);  		
		
		menu.add(0 , MNU_UPDATEADD, 0,
				getString(R.string.MainMenuUpdate)).setIcon(
						android.R.drawable.ic_menu_manage);
		
		menu.add(0 , MNU_LOGOUT, 0,
				getString(R.string.MainMenuLogout)).setIcon(
						android.R.drawable.ic_menu_revert);
		
		return true;
	}	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		boolean res = true;
		Log.d("Walking", String.format("WalkingAboutActivity.onMenuItemSelected feat:%d item:%d",featureId, item.getItemId()));

		switch (item.getItemId())
		{
		case MNU_EXIT:
			menuEventExit(false);
			break;
		case MNU_SATELLITE:
			// Toggles the map view mode and syncs the check mark to it.
			mMap.setSatellite(!mMap.isSatellite());
			item.setChecked(mMap.isSatellite());
			break;
		case MNU_PREFERENCES:
			menuEventPreferences();
			break;
		case MNU_UPDATEADD:
			menuEventUpdateApp();
			break;
		case MNU_LOGOUT:
			menuEventExit(true);
			break;
		default:
			res = false;
			break;
		}

		return res;
	}
	
	/**
	 * Builds the four dialogs from a layout, a title and buttons; any other id leaves layoutid at
	 * 0 and returns null. The framework caches each created dialog, so per-show content is filled
	 * in onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		int layoutid = 0;
		int titleid = 0;
		int positive = 0;
		
		switch(id) 
		{
		case DIALOG_MAIL_READ:	
			layoutid = R.layout.mailread;
			titleid = R.string.MailDlgReadTitle;
			break;
		case DIALOG_MAIL_EDITOR:
			layoutid = R.layout.mailedit;
			titleid = R.string.MailDlgWriteTitle;
			break;
		case DIALOG_LOGIN_USER:
			positive = R.string.WAccept;
			layoutid = R.layout.login_user_dialog;
			titleid = R.string.DlgLoginTitle;
			break;
		case DIALOG_REGISTER_USER:
			positive = R.string.WAccept;
			layoutid = R.layout.register_user_dialog;
			titleid = R.string.DlgRegisterTitle;
			break;
		}
		
		if(layoutid!=0)
		{
			LayoutInflater factory = LayoutInflater.from(this);
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(titleid);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setView(factory.inflate(layoutid, null));	
			
			// The mail editor's Send button mails to the destination id held by the mail sub page,
			// with Cancel beside it; login and register get Accept, bound to mDialogClick, and
			// Close.
			if(id==DIALOG_MAIL_EDITOR)
			{
				b.setPositiveButton(R.string.WSend, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						sendMailTo(mMailSubPage.getMailDestination(), (Dialog)dialog);
					}
				});
				b.setNegativeButton(R.string.WCancel, null);
			}else{
				if(positive!=0)
				{
					b.setPositiveButton(positive, mDialogClick);
				}
				b.setNegativeButton(R.string.WClose, null);
			}
			mCurrentDialog = dialog = b.create();
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		// The selected mail and friend are read before the switch; the friend is null when the
		// friends adapter was never created.
		Mail mail = mMailSubPage.getSelectedItem();
		Friend friend = mFriendsAdapter!=null ? mFriendsAdapter.getSelectedFriend(): null;
		
		switch(dialogId)
		{			
		case DIALOG_MAIL_READ:			
			((TextView)dialog.findViewById(R.id.DlgMailReadFrom)).setText(mail.getSender());
			((TextView)dialog.findViewById(R.id.DlgMailReadSubject)).setText(mail.getSubject());
			((TextView)dialog.findViewById(R.id.DlgMailReadContent)).setText(mail.getText());
			break;
		case DIALOG_MAIL_EDITOR:
			// Recipient label: the selected mail's sender when a mail is selected, else the
			// selected friend's name, else "none". The subject and text are cleared because the
			// dialog instance is reused between shows.
			String s = mail!=null ? mail.getSender() : friend!=null ? friend.getName() : "none";
			((TextView)dialog.findViewById(R.id.DlgMailWriteTo)).setText(s);
			((TextView)dialog.findViewById(R.id.DlgMailWriteSubject)).setText("");
			((TextView)dialog.findViewById(R.id.DlgMailWriteText)).setText("");
			break;
		}
	}
	
	/**
	 * Returns false, so touches on the main layout are never consumed and reach the normal view
	 * handling.
	 */
	public boolean onTouch(View v, MotionEvent event) 
	{
		return false;
	}
	
	public void onClick(View v) 
	{	
		// Handles the view ids in an if-else chain; at most one branch runs, and the fan-out to
		// the sub pages after the chain happens for every click.
		if(v.getId()==R.id.MainCurrentPage)
		{
			pageSelectDialog();
		}else
		if(v.getId()==R.id.MainNextPage)
		{
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showNext();
		}else
		if(v.getId()==R.id.MainPrevPage)
		{
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showPrevious();
		}else
		if(v.getId()==R.id.MainHeadFilterTresh ||
				v.getId()==R.id.MainDistanceSearch ||
				v.getId()==R.id.MainUpdateSearch)
		{
			refreshPois();
		}else
		if(v.getId()==R.id.MainMapDettIcon)
		{
			// On the map page a visible details strip is hidden first; then the choice dialog for
			// the last tapped point or friend opens.
			if(mFlipper.getDisplayedChild()==FLIP_PAGE_MAP)
			{				
				if(mMapDetailsCont.getVisibility()==View.VISIBLE)
				{	
					mMapDetailsCont.setVisibility(View.INVISIBLE);
				}
			}				
			if(mPopupItemIsPoi)
			{
				mPoiSubPage.buildPoiChoices();
			}else{
				buildFriendChoices();
			}
		}else
		if(v.getId()==R.id.MainHeadTtsControl)
		{
			Log.d("WalkingAboutActivity", "onClick: MainHeadTtsControl tts:"+mService.getTtsServ().isSpeaking());

			// While speech is playing it is stopped only when neither the mails nor the points
			// page is shown. While silent, the friends page with a valid cache starts reading out
			// the friend list.
			if(mService.getTtsServ().isSpeaking())
			{
				if(mFlipper.getDisplayedChild()!=FLIP_PAGE_MAILS && mFlipper.getDisplayedChild()!=FLIP_PAGE_POIS)
				{
					mService.getTtsServ().stop();						
				}
			}else{
				if(mFlipper.getDisplayedChild()==FLIP_PAGE_FRIENDS && mService.isFriendsCacheValid())
				{					
					speakFriendList(mService.getFriends());	
				}
			}
		}else
		if(v.getId()==R.id.Page0SelectDialog)
		{
			flipToPage(FLIP_PAGE_HOME);
			dismissPageSelectDialog();
		}else
		if(v.getId()==R.id.Page1SelectDialog)
		{
			flipToPage(FLIP_PAGE_MAP);
			dismissPageSelectDialog();
		}else
		if(v.getId()==R.id.Page2SelectDialog)
		{
			flipToPage(FLIP_PAGE_POIS);
			dismissPageSelectDialog();
		}else
		if(v.getId()==R.id.Page3SelectDialog)
		{
			flipToPage(FLIP_PAGE_FRIENDS);
			dismissPageSelectDialog();
		}else
		if(v.getId()==R.id.Page4SelectDialog)
		{
			flipToPage(FLIP_PAGE_MAILS);
			dismissPageSelectDialog();
		}else
		if(v.getId()==R.id.MainWalkingButt)
		{
			buildWalkingChoices();
			
		}else		
		if(v.getId()==R.id.MainGetDirMainIcon)
		{
			directionsToPoi(null);			
		}else
		if(v.getId()==R.id.MainHeadWhatIsThis)
		{
			menuEventWhatIsThis();
		}
		
		// Each click is passed to every sub page with position 0, including those already handled
		// above.
		for(int i=0;i<mSubPages.size();i++)
		{
			mSubPages.get(i).onClickListened(v.getId(), 0);
		}
	}
	
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * Every broadcast is dropped while no service is bound.
	 */
	private void onIntentReceived(Intent intent)
	{
		if(mService!=null)
		{
			String action = intent.getAction();
			if(action.equals("biz.velnovia.walking.WA_LOC_CHANGED"))
			{
				if(mFriendsAdapter!=null && mService.getSensorsServ().hasLocation())
				{
					mFriendsAdapter.setMyLocation(mService.getSensorsServ().getLocation());
					mFriendsAdapter.notifyDataSetChanged();
				}
			}else
			if(action.equals("biz.velnovia.walking.WA_FRIENDS_UPDATED"))
			{
				onFriendsUpdated();
			}else
			if(action.equals("biz.velnovia.walking.WA_POIS_UPDATED"))
			{
				onPoisUpdated();
			}else
			if(action.equals("com.talbetro.HTTP_IS_IDLE"))
			{
				setProgressBarIndeterminateVisibility(false);
			}else
			if(action.equals("com.talbetro.HTTP_IS_RUNNING"))
			{
				setProgressBarIndeterminateVisibility(true);
			}else
			if(action.equals("com.talbetro.HTTP_REQUEST_OK"))
			{
				// The origin extra says whose requests finished; onHttpRequestReceived ignores
				// origins other than mHttpReqOrigin.
				Bundle b = intent.getExtras();
				onHttpRequestReceived(b.getInt("E_ORIGIN"),true);
			}else
			if(action.equals("com.talbetro.HTTP_REQUEST_KO"))
			{
				Bundle b = intent.getExtras(); 
				onHttpRequestReceived(b.getInt("E_ORIGIN"),false);
			}else
			if(action.equals("biz.velnovia.walking.WA_NET_CHANGED"))
			{
				Bundle b = intent.getExtras();
				int status = b.getInt("E_NETSTATUS");				
				mHomeSubPage.onChangedConnectionStatus(status);
				// Once authenticated, points are requested with an empty search text, distance 0
				// and filter and level -1, and the flipper moves to the next page with the fade
				// animation.
				if(status==ConnectionServ.STATUS_AUTHENTICATED)
				{
					mService.requestUpdatePois("",0,-1,-1);
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
					mFlipper.getInAnimation().setAnimationListener(mAnimListen);
					mFlipper.showNext();
				}
			}
		}
	}
	
	/**
	 * Only the end of a drag counts: onStopTrackingTouch sends the seek bar to onClick, which
	 * calls refreshPois, so moving the thumb sends no requests.
	 */
	protected SeekBar.OnSeekBarChangeListener mSeekChanged = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{

		}

		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			onClick(seekBar);
		}
	};

	/**
	 * A new distance choice is treated like a search click. This can also fire when the spinner
	 * first reports its selection, and refreshPois then shows the no-location toast if the service
	 * is not yet bound.
	 */
	protected AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() 
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			Log.d("WalkingAboutActivity", "onItemSelected:");
			int viewid = parent.getId();
			if(viewid == R.id.MainDistanceSearch)
			{
				onClick(parent);				
			}
		}

		public void onNothingSelected(AdapterView<?> parent) 
		{
		}
	};	

	protected AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			Log.d("WalkingAboutActivity", "onItemClick: clicked item:");			
			int viewid = parent.getId();
			if (viewid == R.id.MainFriendsList)
			{				
				// A tap on a friend selects that friend, clears the point selection and opens the
				// friend actions; after that every list tap goes to the sub pages with its
				// position.
				mFriendsAdapter.setSelected(position);
				mPoiSubPage.getAdapter().clearSelection();
				buildFriendChoices();
			}
		
			for(int i=0;i<mSubPages.size();i++)
			{
				mSubPages.get(i).onClickListened(parent.getId(), position);
			}		
		}
	};

	/**
	 * Runs on each timer tick while a service is bound; the friend refresh, point distances and
	 * direction arrow are each independent steps.
	 */
	private void onTimerTimeout()
	{
		if(mService!=null)
		{
			// Update Friends
			if((System.currentTimeMillis()-mFriendsLastUpdate)>60000) // sync each 60 secs 
			{
				if(mService.isFriendsCacheValid())
				{
					mFriendsLastUpdate = System.currentTimeMillis(); 
					mService.requestUpdateFriends(true);
				}
			}
			
			// Update poi list
			if(mFlipper.getDisplayedChild()==FLIP_PAGE_POIS && mService.hasLocation() && mPoiSubPage.getAdapter().getCount()>0)
			{
				mPoiSubPage.getAdapter().getList().setReference(mService.getLocation(), mService.getSensorsServ().getOrientation());
				mPoiSubPage.getAdapter().notifyDataSetChanged();
			}
			
			// The directed point's reference is updated here only while the map page is shown.
			if(mFlipper.getDisplayedChild()==FLIP_PAGE_MAP && mService.hasLocation()
					&& mGetDirectPoi!=null)
			{
				mGetDirectPoi.setReference(mService.getLocation(), mService.getSensorsServ().getOrientation());
			}

			// Update direction angle
			if(mGetDirectPoi!=null && mGetDirectLayout.getVisibility()==LinearLayout.VISIBLE)
			{
				float delta = mGetDirectPoi.getDeltaBearingFromRef();
				mGetDirectAngle.setText(String.format("Angle: %3.0f°", delta));
				if(delta<-25.f)
				{					
					mGetDirectICompass.setImageResource(R.drawable.arrow_left);
				}else
				if(delta<-5.f)
				{					
					mGetDirectICompass.setImageResource(R.drawable.arrow_lowleft);
				}else
				if(delta>25.f)
				{					
					mGetDirectICompass.setImageResource(R.drawable.arrow_right);
				}else
				if(delta>5.f)
				{					
					mGetDirectICompass.setImageResource(R.drawable.arrow_lowright);					
				}else{
					mGetDirectICompass.setImageResource(R.drawable.arrow_up);	
					mService.getSensorsServ().vibrate(500);
				}
			}
		} // service!=null
	}
		
	/**
	 * Called with the bound service on connect and with null on disconnect, which makes every
	 * mService-guarded path inactive.
	 */
	private void onServiceConnectionStatusChanged(WalkingAboutServ service)
	{
		mService = service;		
		if(mService!=null)
		{
			mService.setSelectedGroup(getCustomFilterGroup());
			mService.setFixedGroup(getCustomFilterGroups());
			Log.d("WalkingAboutActivity", "onServiceConnectionStatusChanged login:"+mService.getConnectionServ().getStatus());
			// The originator id must be set before this activity sends requests, because incoming
			// HTTP broadcasts are matched against it.
			mHttpReqOrigin = mService.getConnectionServ().getHttpMan().uniqueRequestOriginator();
			for(int i=0;i<mSubPages.size();i++)
			{
				mSubPages.get(i).onServiceConnected();
			}
		}
	}
	
	private void onFriendsUpdated()
	{
		// Creates the friends adapter lazily if onCreate did not, seeding it with the current
		// location when one is known.
		if(mFriendsAdapter==null && findViewById(R.id.MainFriendsList)!=null)
		{
			mFriendsAdapter = new FriendsAdapter(this, (ListView)findViewById(R.id.MainFriendsList));
			if(mService.getSensorsServ().hasLocation())
			{
				mFriendsAdapter.setMyLocation(mService.getSensorsServ().getLocation());
			}
		}		
		if(mFriendsAdapter!=null)
		{
			// The old friends overlay is removed before the new one is added, so the map holds at
			// most one of them.
			if(mFriendsOverlay!=null){
				mMap.getOverlays().remove(mFriendsOverlay);
			}
			Drawable marker = getResources().getDrawable(R.drawable.reddot);
			mFriendsOverlay = new FriendsOverlay(this, mService.getFriends(), marker);
			mMap.getOverlays().add(mFriendsOverlay);
			mMap.postInvalidate();
			mFriendsAdapter.setFriendsList(mService.getFriends());
			mFriendsAdapter.notifyDataSetChanged();			
		}
	}
	
	/**
	 * Swaps the points overlay like onFriendsUpdated and gives the same service list to the points
	 * adapter.
	 */
	private void onPoisUpdated()
	{
		if(mPoisOverlay!=null){
			mMap.getOverlays().remove(mPoisOverlay);
		}
		Drawable marker = getResources().getDrawable(R.drawable.marker);
		mPoisOverlay = new PoisOverlay(this, mService.getPois(), marker);
		mMap.getOverlays().add(mPoisOverlay);
		mMap.postInvalidate();
		mPoiSubPage.getAdapter().setPoisList(mService.getPois());
		mPoiSubPage.getAdapter().notifyDataSetChanged();		
	}
	
	/**
	 * With logout the stored credentials are cleared before the service is stopped; in both cases
	 * the activity finishes.
	 */
	private void menuEventExit(boolean logout)
	{
		if(mService!=null && logout)
		{
			mService.getConnectionServ().clearCredentials();
		}
		stopService(new Intent(this, WalkingAboutServ.class));
		
		finish(); 
	}
	
	private void menuEventPreferences()
	{
		Intent i = new Intent().setClass(this, WaPreferences.class);
		startActivity(i);
	}

	private void menuEventUpdateApp()
	{
		Intent i = new Intent().setClass(this, AppUpdateActivity.class);
		i.putExtra("E_APKURL", APK_URL);
		i.putExtra("E_APKNAME", APK_NAME);
		startActivity(i);
	}
	
	private void menuEventAddPoi()
	{
		Intent i = new Intent().setClass(this, NewPoiActivity.class);
		startActivity(i);
	}
	
	/**
	 * Needs a destination mail in preferences, otherwise only a toast appears; the recording comes
	 * back in onActivityResult under ACTIVITY_RECORD_SOUND.
	 */
	private void menuEventSendVocalNote()
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String emaildest = p.getString(getString(R.string.PrefsTrackingEmailKey), "");
		if(emaildest.length()==0)
		{
			Toast.makeText(this.getApplicationContext(), R.string.MainNoMailDestMsg, Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(
					android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			startActivityForResult(intent, ACTIVITY_RECORD_SOUND);
		}
	}
	
	private void menuEventWhatIsThis()
	{
		// Switches to the points page if needed, then lets the points sub page handle the request.
		if(mFlipper.getDisplayedChild()!=FLIP_PAGE_POIS)
		{
			flipToPage(FLIP_PAGE_POIS);
		}
		mPoiSubPage.whatIsThis();
	}

	/**
	 * Without a location fix it only shows a toast and leaves the map and page unchanged.
	 */
	private void menuEventMyLocation()
	{
		if(mMyLocOverlay.getMyLocation()!=null)
		{
			mMap.getController().setCenter(mMyLocOverlay.getMyLocation());
			if(mFlipper.getDisplayedChild()!=FLIP_PAGE_MAP)
			{
				flipToPage(FLIP_PAGE_MAP);
			}
		}else{
			Toast.makeText(this.getApplicationContext(),getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
		}
	}
		
	public void showPoiDetails(int poiid)
	{
		Intent intent = new Intent().setClass(this, PoiDetailsActivity.class);
		intent.putExtra("E_POIID", poiid);
		startActivity(intent);
	}
	
	/**
	 * Jumps to the map page without setting animations here, then pans to the point.
	 */
	public void poiAnimateTo(Poi poi)
	{
		if(mFlipper.getDisplayedChild()!=FLIP_PAGE_MAP)
		{
			mFlipper.setDisplayedChild(FLIP_PAGE_MAP);
		}
		mMap.getController().animateTo(poi.getGeoPoint());
	}
	
	/**
	 * Called on a tap of a point marker: selects it in the list, fills the details strip and shows
	 * it.
	 */
	public void onPoiTapped(Poi poi)
	{
		mPopupItemIsPoi = true;
		mPoiSubPage.getAdapter().setSelectedId(poi.getId());
		// The distance is added only when the point has a reference location; otherwise the text
		// is title plus description.
		String dist = poi.getIsReferenced() ? "Dist:"+Costants.writeDistance(poi.getDistanceFromRef()) : "";
		String text = String.format("%s %s %s", poi.getTitle(), dist, poi.getShortDescr());
		((TextView)findViewById(R.id.MainMapDettText)).setText(text);
		ImageButton ib = (ImageButton)findViewById(R.id.MainMapDettIcon);
		if(poi.hasMainImage())
		{
			ib.setImageBitmap(poi.getMainImage());
		}else{
			ib.setImageResource(R.drawable.icon);
			// Without a cached image the default icon shows and a 96x96 image is requested; when
			// it loads, onHttpRequestReceived puts it on the same button.
			poi.makeMainImageRequest(mService.getHttpMan(),mHttpReqOrigin,96,96);
		}
		
		mMapDetailsCont.setVisibility(View.VISIBLE);		
	}
	
	
	/**
	 * Friend version of onPoiTapped: selects the friend, clears the point selection and shows the
	 * name with the friend's icon or the default one.
	 */
	public void onFriendTapped(Friend friend)
	{
		mPopupItemIsPoi = false;
		mFriendsAdapter.setSelectedById(friend.getId());
		mPoiSubPage.getAdapter().clearSelection();
		TextView tv = (TextView)findViewById(R.id.MainMapDettText);
		ImageButton ib = (ImageButton)findViewById(R.id.MainMapDettIcon);
		tv.setText(friend.getName());
		if(friend.getIcon()==null)
		{
			ib.setImageResource(R.drawable.icon);
		}else{
			ib.setImageBitmap(friend.getIcon());
		}
		mMapDetailsCont.setVisibility(View.VISIBLE);
	}
	
	public Drawable homeBackGroundDrawable()
	{
		return null;
	}
	
	/**
	 * Drains every finished request for this originator, so one broadcast can deliver several; the
	 * status from that broadcast is given to each request popped.
	 */
	private void onHttpRequestReceived(int origin, boolean status)
	{
		if(mHttpReqOrigin==origin)
		{
			HttpdRequest req = null;			
			for(;;)
			{
				req = mService.getConnectionServ().getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin);
				if(req==null) // no more elements
				{					
					break;
				}
				for(int i=0;i<mSubPages.size();i++)
				{
					mSubPages.get(i).onHttpRequestReceived(req, status);
				}
				
				// poi icon loaded
				if(req.getOriginType()==WalkingAboutServ.REQTYP_POI_MAINIMAGE)
				{
					int poiid = req.getOriginSubType();
					Poi poi = mService.getPois().findById(poiid);
					ImageButton ib = (ImageButton)findViewById(R.id.MainMapDettIcon);
					if(poi!=null && poi.hasMainImage())
					{
						ib.setImageBitmap(poi.getMainImage());			
					}
				}	
			}			
		}
	}
	
	/**
	 * Opens a navigation view intent with the coordinates as "lat,lng"; the title is only logged.
	 */
	public void onDriveTo(String title,Location loc)
	{
		Log.d("WalkingAboutActivity", "onDriveTo: "+title);
		Intent intent = new Intent(Intent.ACTION_VIEW,
			      Uri.parse("google.navigation:q="+loc.getLatitude()+","+loc.getLongitude())); 
		startActivity(intent);
	}
	
	/**
	 * Creates a layout to display direction from your location to a poi
	 * 	
	 * @param poi Null to hide the direction
	 */
	public void directionsToPoi(Poi poi)
	{
		mGetDirectPoi = poi;
		if(poi!=null)
		{
			String text = poi.getTitle()+"\n";
			text += "Dist:"+Costants.writeDistance(poi.getDistanceFromRef());
			((TextView)findViewById(R.id.MainGetDirTitle)).setText(text);	
			if(mGetDirectLayout.getVisibility()==LinearLayout.GONE)
			{
				mGetDirectLayout.setVisibility(LinearLayout.VISIBLE);
			}
			// While a point is being followed the timer runs every 450 ms; clearing it restores
			// 2000 ms. The new period applies from the timer's next repost.
			if(mTimerTime!=450) // faster update
			{
				mTimerTime = 450;
			}
		}else{
			if(mGetDirectLayout.getVisibility()==LinearLayout.VISIBLE)
			{
				mGetDirectLayout.setVisibility(LinearLayout.GONE);
			}
			if(mTimerTime!=2000)
			{
				mTimerTime = 2000;
			}
		}
	}

	/**
	 * Any open page-select dialog is dismissed first, so at most one exists; its five buttons
	 * route back to onClick by id.
	 */
	private void pageSelectDialog()
	{
		if(mPageSelectDialog!=null)
		{
			dismissPageSelectDialog();
		}
		mPageSelectDialog = new Dialog(this);
		mPageSelectDialog.setContentView(R.layout.view_select_dialog);
		mPageSelectDialog.findViewById(R.id.Page0SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page1SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page2SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page3SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page4SelectDialog).setOnClickListener(this);
		mPageSelectDialog.setTitle(R.string.MainSelectViewDialogTitle);
		Log.d("WalkingAboutActivity", "onClick MainCurrentPage dialog show");
		mPageSelectDialog.show();
	}
	
	private void dismissPageSelectDialog()
	{
		if(mPageSelectDialog!=null)
		{
			mPageSelectDialog.dismiss();
			mPageSelectDialog = null;
		}
	}
	
	/**
	 * Listener on the flipper's in-animation, set by every animated flip; when it ends, the header
	 * icon is matched to the shown child view and onPageFlipped runs.
	 */
	private Animation.AnimationListener mAnimListen = new Animation.AnimationListener() 
	{		
		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationEnd(Animation animation) 
		{
			int iconres = 0;
			View v = mFlipper.getCurrentView();
			int viewid = v.getId();
			if(viewid == R.id.MainFlippedViewSub1)
			{
				iconres = R.drawable.dialog_information;
			}else
			if(viewid == R.id.MainFlippedViewSub2)
			{
				iconres = R.drawable.globe_22;
			}else
			if(viewid == R.id.MainFlippedViewSub3)
			{
				iconres = R.drawable.marker_icon;
			}else
			if(viewid == R.id.MainFlippedViewSub4)
			{
				iconres = R.drawable.system_users;
			}else
			if(viewid == R.id.MainFlippedViewSub5)
			{
				iconres = R.drawable.internet_mail;
			}
			
			ImageButton ib = (ImageButton)findViewById(R.id.MainCurrentPage);
			ib.setImageResource(iconres);
			
			onPageFlipped(mFlipper.getDisplayedChild());
		}
	};

	/**
	 * Animated jump to a page; onPageFlipped runs through mAnimListen once the fade-in ends, not
	 * right away.
	 */
	private void flipToPage(int page)
	{
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		mFlipper.getInAnimation().setAnimationListener(mAnimListen);
		mFlipper.setDisplayedChild(page);		
	}
	
	/**
	 * The timer runs at 500 ms on the points page or while a point is followed, else at 2000 ms.
	 */
	private void onPageFlipped(int page)
	{
		// Change timer time
		if(page==FLIP_PAGE_POIS || mGetDirectPoi!=null)
		{
			mTimerTime = 500;
		}else{
			mTimerTime = 2000;
		}
		
		for(int i=0;i<mSubPages.size();i++)
		{
			mSubPages.get(i).onPageFlipped(page);
		}
	}

	/**
	 * Row 0 is "disable filter" and filter i sits at row i+1, so the service's selected index -1
	 * checks row 0; filterChoiceSelected subtracts 1 again.
	 */
	private void buildFilterChoices()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		PoiFilterList filters = mService.getFilters();
		adapter.add(getString(R.string.MainDisableFilter));
		for(int i=0; i<filters.size(); i++)
		{
			adapter.add(filters.get(i).getName());
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.MainActionsFilter));
		alert.setSingleChoiceItems(adapter, mService.getSelectedFilter()+1, new DialogInterface.OnClickListener() {           				
			public void onClick(DialogInterface dialog, int which) {
				filterChoiceSelected(which);
			}
		});
		alert.setNeutralButton(R.string.WClose, null);
		alert.show();
	}
	
	/**
	 * Shows only valid groups as checkboxes, and each toggle updates the group list right away;
	 * Accept then calls refreshPois. Without a group list it only logs.
	 */
	private void buildChannelsChoices()
	{
		final GroupList groups = mService.getGroups();
		if(groups!=null)		
		{			
			int j=0;
			int size = groups.countValidGroups();
			final boolean[] selected = new boolean[size];
			final CharSequence[] items = new CharSequence[size];   
			// position in the dialog -> position in groups
			final int[] indexes = new int[size];
			for(int i=0; i<groups.size(); i++)
			{
				if(groups.get(i).isValid())
				{
					selected[j] = groups.get(i).isSearchIn();
					indexes[j] = i;
					items[j++] = groups.get(i).getGroupTitle();
				}
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.MainActionsFilter));
			alert.setMultiChoiceItems(items,selected,
	                  new DialogInterface.OnMultiChoiceClickListener() {           
	                            public void onClick(DialogInterface dialog,
				int which, boolean status) {
					groups.get(indexes[which]).setSearchIn(status);
					Log.d("WalkingAboutActivity", "buildChannelsChoices clicked "+which+" status:"+status);
				}
			});
			alert.setPositiveButton(R.string.WAccept, new DialogInterface.OnClickListener() {           				
				public void onClick(DialogInterface dialog, int which) {
					refreshPois();
				}
			});
			alert.show();
		}else{
			Log.e("WalkingAboutActivity", "buildChannelsChoices user groups not yet received. Giving up");
		}
	}
	
	/**
	 * Saves the filter index (row minus one) and clicks the search button, which refreshes points
	 * and notifies the sub pages.
	 */
	private void filterChoiceSelected(int which)
	{
		mService.setSelectedFilter(which-1);
		onClick(findViewById(R.id.MainUpdateSearch));
	}
	
	/**
	 * Each utterance is the friend's name plus, when both locations are known, status and spoken
	 * distance; speak gets true for the first friend only and false for the rest.
	 */
	private void speakFriendList(FriendsList friends)
	{
		for(int i=0; i<friends.size(); i++)
		{
			Friend friend = friends.get(i);
			String speak = friend.getName();
			if(mService.getSensorsServ().hasLocation() && friend.hasLocation())
			{
				Location my = mService.getSensorsServ().getLocation();								
			    speak += " "+friend.getStatusString(true)+" a "+Costants.speakDistance(my.distanceTo(friend.getLocation(true)));
			}			
			mService.getTtsServ().speak(speak,i==0);
		}
	}
	
	/**
	 * Needs a bound service with a location, otherwise it shows a toast and sends nothing.
	 */
	private void refreshPois()
	{
		if(mService==null || !mService.hasLocation())
		{
			Toast.makeText(this.getApplicationContext(),getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
		}else{		
			SeekBar sb = (SeekBar)findViewById(R.id.MainHeadFilterTresh);
			PoiFilter filter;
			if(mService.getSelectedFilter()==-1)
			{														
				filter = new PoiFilter();
			}else{				
				filter = mService.getFilters().get(mService.getSelectedFilter());		
			}			
			// The level scales the seek bar progress by the filter sum over max+1 and rounds it.
			// For example a sum of 200 with max 99 gives factor 2, so progress 50 gives level 100.
			double factor = filter.getSum()/(sb.getMax()+1);
			int level = (int)Math.round(sb.getProgress()*factor);			  
			int filter1 = filter.getId();
			String text = ((TextView)findViewById(R.id.MainTextSearch)).getText().toString();
			if(text.length()==0){
				text = null;
			}
			// The spinner position indexes MainDistanceSearchConv, so the array and the spinner
			// entries must have the same length and order; empty search text is sent as null.
			int[] distconv = getResources().getIntArray(R.array.MainDistanceSearchConv);
			Spinner spnd = (Spinner)findViewById(R.id.MainDistanceSearch); 
			int index = spnd.getSelectedItemPosition();
			int dist = distconv[index];
			mService.requestUpdatePois(text,dist,filter1,level);
		}
	}
	
	/**
	 * Builds the send request from the editor's fields, tags it with this activity's originator
	 * and the reply-ignored type, and queues it with appendHiRequest.
	 */
	private void sendMailTo(int userid, Dialog dialog)
	{		
		String subject = ((EditText)dialog.findViewById(R.id.DlgMailWriteSubject)).getText().toString();
		String text = ((EditText)dialog.findViewById(R.id.DlgMailWriteText)).getText().toString();
		HttpdRequest req = MailsList.makeSendRequest(userid, subject, text);
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(WalkingAboutServ.REQTYP_REPLY_IGNORED);
		mService.getConnectionServ().getHttpMan().appendHiRequest(req);				
	}
	
	/**
	 * Composes a mail with fixed introductory text, user id and description, and coordinates when
	 * a location is known, then offers it through a chooser with two attachments.
	 */
	private void sendVocalNote(Intent data)
	{
		Log.d("WalkingAboutActivity", "sendVocalNote attach:"+data.getDataString());

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String userid = String.valueOf(mService.getConnectionServ().getUserId());
		String usertext = mService.getConnectionServ().getUserDescription();
		String emaildest = p.getString(getString(R.string.PrefsTrackingEmailKey), "");
		Location l = mService.getLocation();		
		
		Log.d("WalkingAboutActivity", "sendVocalNote email to:"+emaildest);
		
		String mailtext = "Georeferenced note fro WalkingAbout\n\n";		
		mailtext += "Se sei al PC, basta un click su Download per ascoltare il messaggio con VLC (se non ce l’hai, puoi installarlo da: http://www.softonic.it/s/vlc/italiano).\n\n";
		mailtext += "Anche tu puoi inviare e-mail vocali contemporaneamente a piu' Smartphone e/o PC e\nPUOI FARE MOLTE ALTRE COSE ANCORA.\n";
		mailtext += "Download WalkingAbout per Android a questo indirizzo.\nhttp://www.appsite.example/?m=welcome&p=android\n\n";
		mailtext += "-------------------------------------\n\n";		

		mailtext += "Id: "+userid+"\n";
		mailtext += "Nome utente: "+usertext+"\n";		
		mailtext += "Coordinate: \n";
		if(l!=null)
		{
			mailtext += "http://maps.google.it/?ie=UTF8&hq=&ll="+l.getLatitude()+","+l.getLongitude()+"&spn=0.008243,0.021136&t=h&z=16\n";
			mailtext += "Latiudine: "+l.getLatitude()+"\n";
			mailtext += "Longitudine: "+l.getLongitude()+"\n";
		}
		// The attachments are a fixed file path and the recording's URI from the recorder result.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		List<String> files = new ArrayList<String>();
		files.add("file:///sdcard/walkingabout/vocalnote.pdf");
		files.add(data.getDataString());
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setType("plain/text");		
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emaildest });
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Nota vocale da "+usertext);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailtext);
		for(String file : files){
			uris.add(Uri.parse(file));
		}
			 
		sendIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		startActivity(Intent.createChooser(sendIntent, "Email file"));
		
	}
	
	/**
	 * Rows follow the order of MainWalkingActions: add point, vocal note, filter, groups, my
	 * location; any further row only shows the to-do toast.
	 */
	private void buildWalkingChoices()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.MainWalkingActions));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.MainActionsWalking));
		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {           				
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case 0: // Add new Poi option
					menuEventAddPoi();
					break;
				case 1: // Add vocal notes
					menuEventSendVocalNote();
					break;
				case 2: // Select filter
					buildFilterChoices();
					break;
				case 3: // Select group
					buildChannelsChoices();
					break;
				case 4: // Fix My location
					menuEventMyLocation();
					break;
				default:
					Toast.makeText(getApplicationContext(), getString(R.string.MainToDo), Toast.LENGTH_LONG).show();
					break;
				}
			}
		});
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {;}});			
		alert.show();		
	}
	
	/**
	 * Works on the friend selected when the row is clicked. Row 0 sets the mail destination and
	 * opens the editor, row 1 shows the map and pans to the friend if located, and row 2 starts
	 * navigation or shows a toast.
	 */
	private void buildFriendChoices()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.MainFriendActions));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.MainActionsFriend));
		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {           				
			public void onClick(DialogInterface dialog, int which) {
				Friend friend = mFriendsAdapter.getSelectedFriend();
				switch(which)
				{
				case 0: // Send mail
					mMailSubPage.setMailDestination(friend.getId());
					showDialog(DIALOG_MAIL_EDITOR);
					break;
				case 1: // zoom on friend's location
					if(mFlipper.getDisplayedChild()!=FLIP_PAGE_MAP)
					{
						mFlipper.setDisplayedChild(FLIP_PAGE_MAP);
					}
					if(friend.hasLocation())
					{
						mMap.getController().animateTo(friend.getGeoPoint());
					}
					break;
				case 2: // drive to
					if(friend.hasLocation())
					{
						onDriveTo(friend.getName(), friend.getLocation(true));
					}else{
						Toast.makeText(getApplicationContext(),getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
					}
					break;
				default:
					Toast.makeText(getApplicationContext(), getString(R.string.MainToDo), Toast.LENGTH_LONG).show();
					break;
				}
			}
		});		
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {}});
		alert.show();
	}
	
	/**
	 * Unwraps the service from its binder on connect and passes null on disconnect, both through
	 * onServiceConnectionStatusChanged.
	 */
	private ServiceConnection mServConn = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			Log.d("WalkingAboutActivity", "onServiceConnected");
			onServiceConnectionStatusChanged(((WalkingAboutServ.WalkingAboutBinder)service).getService());
		}
		public void onServiceDisconnected(ComponentName className) 
		{
			Log.d("WalkingAboutActivity", "onServiceDisconnected");
			onServiceConnectionStatusChanged(null);
		} 
	};
	
	/**
	 * Sends every registered broadcast to onIntentReceived on the main thread.
	 */
	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{			
			onIntentReceived(intent);
		}
	};
		
	/**
	 * Timer period in ms; changes take effect at the next repost in mRunnable.
	 */
	private int mTimerTime = 2000;
	private Handler mTimerHandler = new Handler();
	/**
	 * Runs one tick, then reposts itself with the current mTimerTime; onPause stops the loop by
	 * removing this runnable.
	 */
	private Runnable mRunnable = new Runnable() 
	{
		public void run() 
		{
			onTimerTimeout();
			mTimerHandler.postDelayed(mRunnable, mTimerTime);
		}
	};
}
