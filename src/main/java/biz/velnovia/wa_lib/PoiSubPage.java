/*
 * Runs the POI list page of the main activity, using the mA and mS fields set by SubPage. The
 * adapter is created on the page's onCreate and given the service's POI list once connected.
 * Main-image replies refresh row icons. Taps on a row open an action dialog, and the head TTS
 * control reads the list or stops speech. whatIsThis selects and speaks the POI closest to the
 * phone's heading.
 */
package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiAdapter;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

/**
 * The POI list page (flipper page 2)
 */
public class PoiSubPage extends SubPage {
	private PoiAdapter mPoiAdapter = null;

	public PoiAdapter getAdapter() {
		return mPoiAdapter;
	}

	@Override
	public void onCreate(WalkingAboutActivity a) {
		super.onCreate(a);
		// The adapter attaches itself to the list view here; its data comes only when the service
		// connects.
		mPoiAdapter = new PoiAdapter(mA, (ListView)mA.findViewById(R.id.MainPoisListView));
	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();
		// The adapter holds the service's own list instance, so a notify is enough to show changes
		// the service makes.
		mPoiAdapter.setPoisList(mS.getPois());
		mPoiAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPageFlipped(int i) {
	}

	@Override
	public void onTimerTimeout(int i) {
	}

	@Override
	public void onHttpRequestReceived(HttpdRequest req, boolean replyok) {
		if(req.getOriginType() == WalkingAboutServ.REQTYP_POI_MAINIMAGE && !req.getError()) {
			// Found by id from the subtype, not by position, because the list may have been
			// re-sorted since the request.
			Poi poi = mS.getPois().findById(req.getOriginSubType());
			Bitmap bmp = req.getBitmap();
			Log.d("PoiSubPage", "onHttpRequestReceived: main image of poi "+req.getOriginSubType()+" found:"+(poi!=null));
			if(poi != null && bmp != null) {
				poi.setMainImage(bmp);
				mPoiAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClickListened(int parent, int position) {
		// Clicks are ignored unless the POI page is the one displayed.
		if(mA.getFlipper().getDisplayedChild() == WalkingAboutActivity.FLIP_PAGE_POIS) {
			if(parent == R.id.MainPoisListView) {
				mPoiAdapter.setSelected(position);
				buildPoiChoices();
			}
			if(parent == R.id.MainHeadTtsControl) {
				if(mS.getTtsServ().isSpeaking())
					mS.getTtsServ().stop();
				else
					speakList();
			}
		}
	}

	/**
	 * Picks the POI the phone points at: the smallest turn from the orientation to the POI
	 */
	public void whatIsThis() {
		if(mS == null)
			return;
		if(!mS.hasLocation()) {
			Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
			return;
		}
		PoiList pois = mPoiAdapter.getList();
		// Sets the reference point and heading for every POI's distance and bearing delta before
		// they are compared.
		pois.setReference(mS.getLocation(), mS.getSensorsServ().getOrientation());
		Poi best = null;
		// Unreferenced POIs are skipped. With deltas -30, 10 and 170, absolute values 30, 10 and
		// 170 make the 10 one win.
		for(int i=0; i<pois.size(); i++) {
			Poi poi = pois.get(i);
			if(poi.getIsReferenced() && (best == null
					|| Math.abs(poi.getDeltaBearingFromRef()) < Math.abs(best.getDeltaBearingFromRef())))
				best = poi;
		}
		Log.d("PoiSubPage", "whatIsThis: "+(best != null ? best.getTitle() : "none"));
		if(best != null) {
			mPoiAdapter.setSelectedId(best.getId());
			((ListView)mA.findViewById(R.id.MainPoisListView)).setSelection(pois.indexOf(best));
			mS.getTtsServ().speak(best.getTitle(), true);
		}
	}

	public void buildPoiChoices() {
		final Poi poi = mPoiAdapter.getSelectedPoi();
		if(poi == null) {
			Log.d("PoiSubPage", "buildPoiChoices: no poi selected");
			return;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mA, android.R.layout.simple_list_item_1,
				mA.getResources().getStringArray(R.array.MainPoiActions));
		AlertDialog.Builder alert = new AlertDialog.Builder(mA);
		alert.setTitle(mA.getString(R.string.MainActionsPoi));
		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which follows the order of the MainPoiActions array. The poi used is the one
				// selected when the dialog was built.
				switch(which) {
				case 0: // details
					mA.showPoiDetails(poi.getId());
					break;
				case 1: // show on map
					mA.poiAnimateTo(poi);
					break;
				case 2: // directions
					mA.directionsToPoi(poi);
					break;
				case 3: // drive to
					mA.onDriveTo(poi.getTitle(), poi.getLocation());
					break;
				case 4: // speak
					mS.getTtsServ().speak(speakPoi(poi)+". "+poi.getShortDescr(), true);
					break;
				}
			}
		});
		alert.setNeutralButton(R.string.WClose, null);
		alert.show();
	}

	private String speakPoi(Poi poi) {
		String s = poi.getTitle();
		if(poi.getIsReferenced())
			s += " a "+Costants.speakDistance(poi.getDistanceFromRef());
		return s;
	}

	private void speakList() {
		PoiList pois = mPoiAdapter.getList();
		if(pois.size() == 0) {
			// An empty list still gets a spoken answer.
			mS.getTtsServ().speak("Nessun POI nella lista", true);
			return;
		}
		for(int i=0; i<pois.size(); i++)
			mS.getTtsServ().speak(speakPoi(pois.get(i)), i == 0);
	}
}
