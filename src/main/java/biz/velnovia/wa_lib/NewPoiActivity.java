/*
 * Lets the user create a point of interest with a title, optional short and long texts, an editor
 * group and optional audio and photo attachments. WalkingAboutServ is bound in onResume and
 * unbound in onPause. On connection the page gets a unique request origin, defaults the title to
 * the current date-time and fills the group spinner once. Send queues an insert request tagged
 * with that origin. HTTP OK/KO broadcasts then drain this origin's processed requests. An insert
 * reply with module.idPoi uploads the attachments under that id and closes the activity.
 */
package biz.velnovia.wa_lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import biz.velnovia.wa_lib.groups.Group;
import biz.velnovia.wa_lib.groups.GroupList;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpUpload;
import com.talbetro.httpman.HttpdRequest;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPoiActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int ACTIVITY_RECORD_SOUND = 1;
	private static final int ACTIVITY_IMAGE_CAPTURE = 2;
	
	Bitmap mSmallPhoto;

	Poi mPoi = new Poi();
	Group mGroup = null;
	/**
	 * Set only when a capture returns RESULT_OK; null means nothing of that kind is uploaded after
	 * the insert.
	 */
	String mFullPhotoPath = null;
	String mFullAudioPath = null;
	
	/**
	 * Obtained on each service connection; tags this activity's requests so they can be popped
	 * from the shared HTTP manager.
	 */
	private int mHttpReqOrigin = 0;
	WalkingAboutServ mService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("NewPoiActivity", "onCreate");

		// Must come before setContentView, as Android requires window features to be requested
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.newpoi);
		findViewById(R.id.NewPoiAttachPahoto).setOnClickListener(this);
		findViewById(R.id.NewPoiAttachNote).setOnClickListener(this);
		findViewById(R.id.NewPoiSendPoi).setOnClickListener(this);
		((Spinner)findViewById(R.id.NewPoiGroup)).setOnItemSelectedListener(this);
	}

	@Override
	protected void onResume() {
		Log.d("NewPoiActivity", "onResume");
		// Binding here and unbinding in onPause keeps mService set only while the activity is in
		// the foreground; broadcasts arriving while paused are not received.
		bindService(new Intent(this, WalkingAboutServ.class), mServConn, Context.BIND_AUTO_CREATE);
		// One receiver serves both actions; onIntentReceived tells them apart by action string.
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadRecv);
		unbindService(mServConn);
		Log.d("NewPoiActivity", "onPause");
		super.onPause();
	}

	@Override
	public void onClick(View vis) {
		int id = vis.getId();

		if (id == R.id.NewPoiAttachNote) {
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			startActivityForResult(intent, ACTIVITY_RECORD_SOUND);
		} else if (id == R.id.NewPoiAttachPahoto) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// The camera writes the full image to this fixed external-storage file;
			// onActivityResult rebuilds the same path, so the two must stay in step.
			String SD_CARD_TEMP_DIR = Environment.getExternalStorageDirectory() + File.separator + "tmpPhoto.jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SD_CARD_TEMP_DIR)));
			Log.d("NewPoiActivity", "onClick NewPoiAttachPahoto " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, ACTIVITY_IMAGE_CAPTURE);
		} else if (id == R.id.NewPoiSendPoi) {
			// Sending needs a bound service, a known location and a selected group. If both group
			// and location are missing, only the group toast appears.
			if (mService != null && mService.hasLocation() && mGroup != null) {
				mPoi.setTitle(((EditText) findViewById(R.id.NewPoiTitle)).getText().toString());
				// Empty short or long texts are not set on the Poi.
				if (((EditText) findViewById(R.id.NewPoiShortText)).length() > 0)
					mPoi.setShortDescr(((EditText) findViewById(R.id.NewPoiShortText)).getText().toString());
				if (((EditText) findViewById(R.id.NewPoiLongText)).length() > 0)
					mPoi.setDescription(((EditText) findViewById(R.id.NewPoiLongText)).getText().toString());

				mPoi.setLocation(mService.getLocation());

				// The reply is later found by mHttpReqOrigin in onHttpRequestReceived.
				mPoi.makeInsertPoiRequest(mGroup, mService.getHttpMan(), mHttpReqOrigin);
			} else {
				if (mGroup == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorNoGroupSelected), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorNoLocation), Toast.LENGTH_LONG).show();
				}
			}
		} 
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Cleared first so that with no service, no group list or the prompt entry selected, no
		// group stays chosen.
		mGroup = null;
		if (mService != null && mService.getGroups() != null) {
			// the first spinner entry is the prompt, not a group
			if (position > 0) {
				// position - 1 skips the prompt entry. For example, position 3 maps to index 2
				// among editor groups, matching the order the spinner was filled in.
				mGroup = mService.getGroups().getByIndexedRole(Group.ROLE_EDITOR, position - 1);

			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mGroup = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled capture leaves any earlier path unchanged.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case ACTIVITY_RECORD_SOUND:
				Log.d("NewPoiActivity", "onActivityResult SOUND: " + intent.getDataString());
				// Turns the returned content URI into a filesystem path for the later upload.
				mFullAudioPath = getRealPathFromURI(Uri.parse(intent.getDataString())); 
				break;
				
			case ACTIVITY_IMAGE_CAPTURE:
				mFullPhotoPath = Environment.getExternalStorageDirectory() + File.separator + "tmpPhoto.jpg";
				break;
			}
		}
	}

	/**
	 * *************************************************************************************************
	 * Service connection related methods
	 */
	private void onServiceConnectionStatusChanged(WalkingAboutServ service) {
		// Receives null on disconnect; the handlers check mService before using it.
		mService = service;
		if (mService != null) {
			// A fresh origin is taken on every reconnection.
			mHttpReqOrigin = mService.getHttpMan().uniqueRequestOriginator();
			
			CharSequence currentDateTimeString = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
			// Fills the title only when it is empty, so text typed by the user survives a rebind.
			if (((EditText) findViewById(R.id.NewPoiTitle)).length() == 0)
				((EditText) findViewById(R.id.NewPoiTitle)).setText(currentDateTimeString);

			GroupList lst = mService.getGroups();
			// The adapter check builds the spinner once per activity instance.
			if (lst != null && ((Spinner) findViewById(R.id.NewPoiGroup)).getAdapter() == null) {
				// Example: 2 editor groups give sel 3 and the choices [prompt, first title, second
				// title].
				int sel = 1; // this is always at least 1 because there is the first one
				sel += lst.countGroupsByRole(Group.ROLE_EDITOR);
				if (sel > 0) {
					String[] spinnerChoices = new String[sel];

					int k = 0;
					spinnerChoices[k++] = getString(R.string.NewPoiGroupPrompt);
					for (int i = 0; i < lst.size(); i++) {
						if (lst.get(i).isMyRole(Group.ROLE_EDITOR)) {
							spinnerChoices[k++] = lst.get(i).getGroupTitle();
						}
					}

					ArrayAdapter<String> tadapt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerChoices);

					((Spinner) findViewById(R.id.NewPoiGroup)).setAdapter(tadapt);
				}
			}
		}

	}

	/**
	 * *************************************************************************************************
	 * IPC Events and intents management
	 */

	// Intent to be received
	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIntentReceived(intent);
		}
	};

	// Unique handler to IPC received intent
	private void onIntentReceived(Intent intent) {
		// Broadcasts that arrive while no service is bound are dropped.
		if (mService != null) {
			String action = intent.getAction();

			if (action.equals("com.talbetro.HTTP_REQUEST_OK")) {
				// The E_ORIGIN value is passed on, but the draining below selects requests by
				// mHttpReqOrigin.
				onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), true);
			} else if (action.equals("com.talbetro.HTTP_REQUEST_KO")) {
				onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), false);
			}
		}
	}

	
	/**
	 * Pops every processed request for this origin until none remain, so one broadcast can handle
	 * several replies. Types other than REQTYP_POI_INSERT are popped and discarded, and replyok is
	 * not consulted.
	 */
	private void onHttpRequestReceived(int origin, boolean replyok) {
		HttpdRequest req;
		
		while ((req = mService.getConnectionServ().getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin)) != null) {
			switch(req.getOriginType()) {
			case WalkingAboutServ.REQTYP_POI_INSERT:
				JSONObject resp = req.getJson();
				if (resp != null) {
					try {
						// Expects {"module":{"idPoi":N}}; a missing key throws JSONException and
						// shows the invalid-reply toast.
						int poiId = resp.getJSONObject("module").getInt("idPoi");
						
						// The audio upload URL adds a type parameter that the photo URL lacks;
						// both carry the new poi id.
						if (mFullAudioPath != null) {
							HttpUpload.doFileUpload(mFullAudioPath, "http://media.poi-upload.example/mediaup.php?typ=MMF&pid=" + poiId);
						}
						
						if (mFullPhotoPath != null) {
							Log.d("NewPoiActivity", "onHttpRequestReceived uploading photo " + mFullPhotoPath);
							HttpUpload.doFileUpload(mFullPhotoPath, "http://media.poi-upload.example/mediaup.php?pid=" + poiId);
						}
					
						// Closes after a successful insert even when there are no attachments.
						this.finish();
					} catch (JSONException ex) {
						Log.d("NewPoiActivity", "onHttpRequestReceived ex:" + ex.getMessage());
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	
	}
	
    /**
     * Reads the DATA column of the first row, so the URI must resolve to at least one row.
     */
    public String getRealPathFromURI(Uri contentUri) { 
       String[] proj = { MediaStore.Images.Media.DATA };       
       Cursor cursor = managedQuery(contentUri, proj, null, null, null); 
       int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);       
       cursor.moveToFirst();     
       return cursor.getString(column_index); 
  } 

	/**
	 * Both connect and disconnect go through onServiceConnectionStatusChanged, which sets or
	 * clears mService.
	 */
	private ServiceConnection mServConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d("NewPoiActivity", "onServiceDisconnected");
			onServiceConnectionStatusChanged(null);
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("NewPoiActivity", "onServiceConnected");
			// The cast works because the service is bound locally and returns a
			// WalkingAboutBinder.
			onServiceConnectionStatusChanged(((WalkingAboutServ.WalkingAboutBinder) service).getService());
		}
	};

}
