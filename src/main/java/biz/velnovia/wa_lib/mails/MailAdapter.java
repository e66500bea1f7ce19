package biz.velnovia.wa_lib.mails;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.walkingaboutlib.R;

/**
 * Mails page list: read/unread icon, sender and subject
 */
public class MailAdapter extends BaseAdapter {
	private Context mContext;
	private MailsList mList = null;
	private int mSelected = -1;

	public MailAdapter(Context context, ListView list) {
		mContext = context;
		list.setAdapter(this);
	}

	public MailsList getList() {
		return mList;
	}

	public void setList(MailsList list) {
		mList = list;
		mSelected = -1;
	}

	public void setSelected(int position) {
		mSelected = position;
		notifyDataSetChanged();
	}

	public Mail getSelectedItem() {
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
		View v = convertView;
		if(v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.poiitem, parent, false);
		Mail mail = mList.get(position);
		((ImageView)v.findViewById(R.id.PoiItemIcon)).setImageResource(
				mail.isRead() ? R.drawable.mail_message_new : R.drawable.mail_mark_unread);
		((TextView)v.findViewById(R.id.PoiItemText1)).setText(mail.getSender());
		((TextView)v.findViewById(R.id.PoiItemText2)).setText(mail.getSubject());
		v.setBackgroundColor(position == mSelected ? Color.DKGRAY : Color.TRANSPARENT);
		return v;
	}
}
