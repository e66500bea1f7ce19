package biz.velnovia.wa_lib;

import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpdRequest;

/**
 * Base of the pages of the main activity: the activity passes them its life-cycle, the service
 * connection, page flips, timer, http replies and clicks.
 */
public abstract class SubPage {
	protected WalkingAboutActivity mA;
	protected WalkingAboutServ mS;

	public void onCreate(WalkingAboutActivity a) {
		mA = a;
	}

	public void onServiceConnected() {
		mS = mA.getService();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public abstract void onPageFlipped(int page);

	public abstract void onTimerTimeout(int i);

	public abstract void onHttpRequestReceived(HttpdRequest req, boolean replyok);

	public abstract void onClickListened(int parent, int position);
}
