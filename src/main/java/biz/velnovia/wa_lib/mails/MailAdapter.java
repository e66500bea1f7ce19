/*
 * Shows a MailsList as poiitem rows through PoiAdapter.bindRow: sender, subject and an icon chosen
 * by read state. The selection is a position, cleared with clearSelection.
 */
package biz.velnovia.wa_lib.mails;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import biz.velnovia.wa_lib.pois.PoiAdapter;
import biz.velnovia.walkingaboutlib.R;

/**
 * Mails page list: read/unread icon, sender and subject
 */
public class MailAdapter extends BaseAdapter {
	private MailsList mList = null;
	private int mSelected = -1;

	public MailAdapter(Context context, ListView list) {
		list.setAdapter(this);
	}

	public MailsList getList() {
		return mList;
	}

	public void setList(MailsList list) {
		mList = list;
	}

	/**
	 * Kept as a position, so after a list refresh it may point to a different mail.
	 */
	public void setSelected(int position) {
		mSelected = position;
		notifyDataSetChanged();
	}

	public Mail getSelectedItem() {
		// Returns null for -1 or for a position past the current list size.
		return (mSelected >= 0 && mSelected < getCount()) ? mList.get(mSelected) : null;
	}

	public void clearSelection() {
		mSelected = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Mail mail = mList.get(position);
		// The bitmap passed is null, so the row icon always comes from the read-state resource.
		return PoiAdapter.bindRow(convertView, parent, null,
				mail.isRead() ? R.drawable.mail_message_new : R.drawable.mail_mark_unread,
				mail.getSender(), mail.getSubject(), position == mSelected);
	}
}
