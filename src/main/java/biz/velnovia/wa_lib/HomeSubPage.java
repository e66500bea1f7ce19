/*
 * Drives the home screen: it wires the login and register buttons, mirrors the connection
 * service's authentication status in the status text and the wait and authentication panels, and
 * runs the registration chain. Registration runs in this order. Credentials are stored through
 * setUsernamePassword. A mail-existence reply (REQTYP_USER_MAIL) then triggers requestRegisterUser
 * if the address is free. A register reply (REQTYP_USER_REGISTER) carrying userId then starts a
 * login with the same stored credentials.
 */
package biz.velnovia.wa_lib;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSubPage extends SubPage {
	/**
	 * Credentials kept across the asynchronous mail-check, register and login steps; they must be
	 * set before the REQTYP_USER_MAIL reply is handled.
	 */
	private String mUsername;
	private String mPassword;
	private String mFirstname;
	private String mLastname;
	
	@Override
	public void onCreate(WalkingAboutActivity a) {
		super.onCreate(a);

		// The logo view is optional in the layout, so a missing one is skipped rather than cast.
		if (mA.findViewById(R.id.PreApplicationLogo) != null) {
			((ImageView) mA.findViewById(R.id.PreApplicationLogo)).setImageDrawable(mA.homeBackGroundDrawable());
		}

		// The activity is the click listener; onClickListened compares its parent argument with
		// these two button ids.
		mA.findViewById(R.id.PreLoginOldUser).setOnClickListener(mA);
		mA.findViewById(R.id.PreRegisterNewUSer).setOnClickListener(mA);
	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();
		// Syncs the panels with whatever status the connection already has at bind time, since
		// earlier changes were not seen by this page.
		onChangedConnectionStatus(mS.getConnectionServ().getStatus());
	}

	@Override
	public void onPageFlipped(int i) {
	}

	@Override
	public void onHttpRequestReceived(HttpdRequest req, boolean replyok) {
		// Starts true so that a reply of either handled type that lacks the expected keys, reports
		// an error or fails to parse ends in the invalid-reply toast; only the branches that act
		// clear it.
		boolean invrep = true;

		switch (req.getOriginType()) {
		case WalkingAboutServ.REQTYP_USER_MAIL:
			// Example: {"error":false,"exists":false} registers, {"error":false,"exists":true}
			// shows the email-exists toast, and {"error":true} leaves invrep set.
			if (req.hasJson() && req.getJson().has("error")) {
				JSONObject jo = req.getJson();
				try {
					if (!jo.getBoolean("error")) {
						if (jo.has("exists")) {
							if (jo.getBoolean("exists")) {
								// The user already exists, cannot register the new one
								Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.PreEmailExists), Toast.LENGTH_LONG).show();
							}
							else {
								// Uses the credentials stored earlier; the chain continues in the
								// REQTYP_USER_REGISTER case below.
								mS.requestRegisterUser(mUsername, mPassword, mA.getRequestOrigin());
							}
							invrep = false;
						}
					}
				} catch (JSONException ex) {
					
				}
			}
			break;

		case WalkingAboutServ.REQTYP_USER_REGISTER:
			if (req.hasJson() && req.getJson().has("error")) {
				JSONObject jo = req.getJson();
				try {
					if (!jo.getBoolean("error")) {
						if (jo.has("userId")) {
							// A successful registration logs in straight away with the same stored
							// credentials.
							mS.getConnectionServ().execLoginReq(mUsername, mPassword);
							invrep = false;
						}
					}
				} catch (JSONException ex) {
					
				}
			}
			break;

		default:
			// Replies of other types belong to other pages, so no toast is shown for them.
			invrep = false;
			break;
		}

		if (invrep) {
			Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.ErrorInvalidReply), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClickListened(int parent, int position) {
		if (parent == R.id.PreLoginOldUser) {
			mA.myShowDialog(WalkingAboutActivity.DIALOG_LOGIN_USER);
		} else if (parent == R.id.PreRegisterNewUSer) {
			mA.myShowDialog(WalkingAboutActivity.DIALOG_REGISTER_USER);
		}
	}

	@Override
	public void onTimerTimeout(int i) {
	
	}

	/**
	 * Maps each connection status to the status text and to which of the wait and authentication
	 * panels is visible.
	 */
	public void onChangedConnectionStatus(int status) {
		Log.d("HomeSubPage", "onChangedConnectionStatus: status="+status);
		switch (status) {
		case ConnectionServ.STATUS_AUTHENTICATED:
			String user = mS.getConnectionServ().getUserDescription();
			((TextView)mA.findViewById(R.id.PreStatusText)).setText(user);
			mA.findViewById(R.id.PreWaitAuthtenticaion).setVisibility(View.GONE);
			mA.findViewById(R.id.PreAuthentication).setVisibility(View.GONE);
			break;

		// No break: after the failure toast, execution falls into STATUS_NONE so the
		// login/register panel is shown again.
		case ConnectionServ.STATUS_FAILED:
			Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.PreAuthFailed), Toast.LENGTH_SHORT).show();
			
		case ConnectionServ.STATUS_NONE:
			((TextView)mA.findViewById(R.id.PreStatusText)).setText(mA.getString(R.string.PreLoginRegisterHelp));
			mA.findViewById(R.id.PreWaitAuthtenticaion).setVisibility(View.GONE);
			mA.findViewById(R.id.PreAuthentication).setVisibility(View.VISIBLE);
			break;
			
		// Statuses not listed here leave the views unchanged.
		case ConnectionServ.STATUS_IN_PROGRESS:
			mA.findViewById(R.id.PreWaitAuthtenticaion).setVisibility(View.VISIBLE);
			mA.findViewById(R.id.PreAuthentication).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Only checks for non-empty strings; a null argument would throw NullPointerException on
	 * length().
	 */
	public boolean validateAuthentication(String user, String pass) {
		boolean ret = false;

		if (user.length() != 0 && pass.length() != 0) {
			ret = true;
		} else {
			Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.HomeNoUserOrPassword), Toast.LENGTH_SHORT).show();
		}

		return ret;
	}

	public void setUsernamePassword(String username, String password) {
			mUsername = username;
			mPassword = password;
	}

	public void setFirstLastName(String firstname, String lastname) {
		mFirstname = firstname;
		mLastname = lastname;
	}

}
