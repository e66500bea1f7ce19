package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.mails.MailAdapter;
import biz.velnovia.wa_lib.mails.MailsList;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

import org.json.JSONException;

public class MailSubPage extends SubPage {
	// the adapter for the list
	private MailAdapter mMailsAdapter = null;
	private int mSendMailTo = 0;

	public int getMailDestination() {
		return mSendMailTo;
	}

	public void setMailDestination(int mSendMailTo) {
		this.mSendMailTo = mSendMailTo;
	}

	public Mail getSelectedItem() {
		return (mMailsAdapter != null) ? mMailsAdapter.getSelectedItem() : null;
	}

	@Override
	public void onPageFlipped(int i) {
		/**
		 * When the page is flipped to the MailsList page, update the mails
		 * content
		 */
		if (i == WalkingAboutActivity.FLIP_PAGE_MAILS) {
			// and setup the MailsList
			if (mMailsAdapter == null) {
				mMailsAdapter = new MailAdapter(mA, (ListView) mA.findViewById(R.id.MainMailsList));
				((ListView) mA.findViewById(R.id.MainMailsList)).setOnItemClickListener(mA.mClickListener);

				// fetch the mails list from server
				HttpdRequest req = MailsList.makeUpdateRequest(0);
				req.setOrigin(mA.getRequestOrigin());
				req.setOriginType(WalkingAboutServ.REQTYP_MAILS);
				mA.getService().getHttpMan().appendHiRequest(req);
			}
		}
	}

	@Override
	public void onTimerTimeout(int i) {

	}

	@Override
	public void onHttpRequestReceived(HttpdRequest req, boolean replyok) {
		switch (req.getOriginType()) {
		case WalkingAboutServ.REQTYP_MAILS:
			if (mMailsAdapter != null) {
				try {
					if(mMailsAdapter.getList() == null)
						mMailsAdapter.setList(new MailsList());
					mMailsAdapter.getList().parseServerResponse(req.getJson());
					mMailsAdapter.notifyDataSetChanged();
				} catch (JSONException ex) {
					Log.d("MailSubPage ",
							"onHttpRequestReceived REQTYP_MAILS ex:"
									+ ex.getMessage());
				}
			}
			break;
		}

	}

	@Override
	public void onClickListened(int parent, int position) {
		// check if the click is inside the MailsList page or not
		if (mA.getFlipper().getDisplayedChild() == WalkingAboutActivity.FLIP_PAGE_MAILS) {

			// first handle clicks on the list adapter
			if (parent == R.id.MainMailsList) {
				mMailsAdapter.setSelected(position);

				buildMailChoices();
			}

			// handle the TTS control
			if (parent == R.id.MainHeadTtsControl) {
				if (!mA.getService().getTtsServ().isSpeaking()) {
					speakList();
				} else {
					mA.getService().getTtsServ().stop();
				}
			}
		}
	}

	public void makeStatusRequest() {
		Log.d("MailSubPage", "SrvMails.sendStatusRequest");

		String urlctl = ConnectionServ.requestUrl("email", "mail_status", null,
				null);
		HttpdRequest req = new HttpdRequest(urlctl);
		req.setOrigin(mA.getRequestOrigin());
		req.setOriginType(WalkingAboutServ.REQTYP_REPLY_IGNORED);
		mA.getService().getHttpMan().appendHiRequest(req);
	}

	/**
	 * *************************************************************************************************
	 * Text to Speech Controls You might need the following commands
	 * stop()interrupt the currently playing sound
	 * speak(String)start playing the given text by TTS
	 * isSpeaking()query TTS engine to see if any sounds are being played
	 */

	private void speakList() {
		MailsList ml = mMailsAdapter.getList();
		if (ml != null) {
			if (ml.size() == 0) {
				mA.mService.getTtsServ().speak("Nessun messaggio nella lista", true);
			}
			for (int i = 0; i < ml.size(); i++) {
				mA.mService
						.getTtsServ()
						.speak(ml.get(i).speakMail(false),
								i == 0); // don't flush for the
															// TTS engine
			}
		}

	}

	private void buildMailChoices() {

		// create the adapter to inflate the AlertDialog
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mA,
				android.R.layout.simple_list_item_1,
				mA.getResources().getStringArray(R.array.MainMailActions));

		// This is the builder for the AlertDialog
		final AlertDialog.Builder alert = new AlertDialog.Builder(mA);
		// Set the title
		alert.setTitle(mA.getString(R.string.MainActionsMail));

		// set the adapter to this alert dialog
		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Mail m = mMailsAdapter.getSelectedItem();
				switch (which) {
				case 0: // mark as read
				{
					HttpdRequest req = MailsList.makeReadedRequest(m.getId());
					req.setOrigin(mA.getRequestOrigin());
					req.setOriginType(WalkingAboutServ.REQTYP_MAIL_READ);
					mA.getService().getHttpMan().appendHiRequest(req);
					m.markAsRead();
					mMailsAdapter.notifyDataSetChanged();
					mA.showDialog(WalkingAboutActivity.DIALOG_MAIL_READ);
				}
					break;

				case 1: // send reply to sender
					mSendMailTo = m.getSenderId();
					mA.showDialog(WalkingAboutActivity.DIALOG_MAIL_EDITOR);
					break;

				case 2: // delete the mail from list
				{
					HttpdRequest req = MailsList.makeDeleteRequest(m.getId());
					req.setOrigin(mA.getRequestOrigin());
					req.setOriginType(WalkingAboutServ.REQTYP_REPLY_IGNORED);
					mA.getService().getHttpMan().appendHiRequest(req);
					mMailsAdapter.getList().remove(m); // remove the current
														// mail from pool
					mMailsAdapter.clearSelection();
					mMailsAdapter.notifyDataSetChanged();
				}
					break;
				case 3: // speak the current mail
					mA.getService().getTtsServ().speak(m.speakMail(true), true);
					break;

				default:
					Toast.makeText(mA.getApplicationContext(),
							mA.getString(R.string.MainToDo), Toast.LENGTH_LONG)
							.show();
					break;
				}
			}
		});

		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mMailsAdapter.clearSelection();
			}
		});
		alert.show();
	}
}
