/*
 * Holds one in-app message parsed from JSON. "id" and "idMittente" are required, since getInt
 * throws when they are missing; the other fields default to empty text or unread. speakMail builds
 * the sentence read aloud.
 */
package biz.velnovia.wa_lib.mails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Mail
 * 
 * an in-app message of the user's folder
 */
public class Mail {
	private int mId;
	private int mSenderId;
	private String mSender;
	private String mSubject;
	private String mText;
	private boolean mRead;

	public Mail(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mSenderId = json.getInt("idMittente");
		mSender = json.optString("mittente", "");
		mSubject = json.optString("oggetto", "");
		mText = json.optString("testo", "");
		mRead = json.optBoolean("letto", false);
	}

	public int getId() {
		return mId;
	}
	public int getSenderId() {
		return mSenderId;
	}
	public String getSender() {
		return mSender;
	}
	public String getSubject() {
		return mSubject;
	}
	public String getText() {
		return mText;
	}
	public boolean isRead() {
		return mRead;
	}
	/**
	 * Changes only this object; the server is told through MailsList.makeReadedRequest.
	 */
	public void markAsRead() {
		mRead = true;
	}

	/**
	 * @param full true to add the text of the message
	 */
	public String speakMail(boolean full) {
		// Unread, sender "X", subject "Y" gives "Nuovo messaggio da X, oggetto: Y."; once read, it
		// starts with "Messaggio da".
		String s = (mRead ? "Messaggio da " : "Nuovo messaggio da ") + mSender + ", oggetto: " + mSubject + ".";
		if(full)
			s += " " + mText;
		return s;
	}
}
