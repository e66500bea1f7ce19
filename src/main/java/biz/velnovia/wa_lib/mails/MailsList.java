/*
 * Holds the mails of a folder parsed from a server reply. Static builders make the requests of the
 * email service: list a folder, mark read, delete and send. Each takes its target as "d1".
 */
package biz.velnovia.wa_lib.mails;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailsList extends ArrayList<Mail> {
	private static final long serialVersionUID = 1L;

	/**
	 * Replaces the list with the "mails" of the reply (newest first).
	 */
	public void parseServerResponse(JSONObject resp) throws JSONException {
		// A missing reply becomes a JSONException, so callers handle a single exception type.
		if(resp == null)
			throw new JSONException("no json reply");
		JSONArray mails = resp.getJSONArray("mails");
		// The list is cleared only after the "mails" array is found. A mail that fails to parse
		// leaves the list holding the entries before it.
		clear();
		for(int i=0; i<mails.length(); i++)
			add(new Mail(mails.getJSONObject(i)));
	}

	/**
	 * @param folder 0 is the inbox
	 */
	public static HttpdRequest makeUpdateRequest(int folder) {
		return new HttpdRequest(ConnectionServ.requestUrl("email", "lista", null, "d1="+folder));
	}

	public static HttpdRequest makeReadedRequest(int id) {
		return new HttpdRequest(ConnectionServ.requestUrl("email", "letto", null, "d1="+id));
	}

	public static HttpdRequest makeDeleteRequest(int id) {
		return new HttpdRequest(ConnectionServ.requestUrl("email", "elimina", null, "d1="+id));
	}

	public static HttpdRequest makeSendRequest(int userid, String subject, String text) {
		// Unlike the other requests, this one carries its data as post name/value pairs, not in
		// the URL.
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("email", "invia", null, null), 1);
		req.putPostNameValue("d1", String.valueOf(userid));
		req.putPostNameValue("oggetto", subject);
		req.putPostNameValue("testo", text);
		return req;
	}
}
