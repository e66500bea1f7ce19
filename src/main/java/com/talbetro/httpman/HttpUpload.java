/*
 * Uploads a single file on the caller's thread. doFileUpload opens a POST connection and writes
 * one multipart part holding the file bytes between boundary lines, then reads the whole reply; it
 * reports success only when the reply is a JSON object with error false. IO and JSON failures are
 * logged and return false, and a connection that was opened is disconnected in every case.
 */
package com.talbetro.httpman;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one file as a multipart/form-data POST (field "uploadedfile"), built by hand on a plain
 * HttpURLConnection. Runs on the caller's thread.
 */
public class HttpUpload {

	/**
	 * @return true when the server answered {"error":false,...} (an HTTP error status throws in getInputStream)
	 */
	public static boolean doFileUpload( String path, String url ) {
		boolean res = false;
		File file = new File(path);
		// The boundary changes with the current time; the body's opening and closing lines must
		// use the same value as the Content-Type header.
		String boundary = "----HttpUpload"+System.currentTimeMillis();
		HttpURLConnection conn = null;

		Log.d("HttpUpload", "doFileUpload: "+path+" -> "+url);
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--"+boundary+"\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""+file.getName()+"\"\r\n");
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			FileInputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// The CRLF separates the file bytes from the closing boundary, which ends with "--".
			out.writeBytes("\r\n--"+boundary+"--\r\n");
			out.close();

			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(conn.getInputStream(), reply); // closed by disconnect
			// A reply without "error" counts as a failure.
			res = !new JSONObject(reply.toString("UTF-8")).optBoolean("error", true);
			Log.d("HttpUpload", "doFileUpload: res:"+res);
		} catch ( IOException e ) {
			Log.d("HttpUpload", "doFileUpload: "+e.getMessage());
		} catch ( JSONException e ) {
			Log.d("HttpUpload", "doFileUpload: invalid reply "+e.getMessage());
		} finally {
			if( conn != null )
				conn.disconnect();
		}
		return res;
	}

	private static void copy( InputStream in, OutputStream out ) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while( (n = in.read(buf)) > 0 )
			out.write(buf, 0, n);
	}
}
