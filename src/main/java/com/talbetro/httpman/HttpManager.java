package com.talbetro.httpman;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs one worker thread that takes queued requests (high priority before low, each in FIFO order)
 * and parks each result in an OK or KO list until popped. setContext must be called before
 * startThread because the worker broadcasts through mContext.
 */
public class HttpManager implements Runnable {

	
	public static final String INTENT_IS_RUNNING = "com.talbetro.HTTP_IS_RUNNING";
	public static final String INTENT_IS_IDLE    = "com.talbetro.HTTP_IS_IDLE";
	
	public static final String INTENT_REQUESTKO  = "com.talbetro.HTTP_REQUEST_KO";
	public static final String INTENT_REQUESTOK  = "com.talbetro.HTTP_REQUEST_OK";
	public static final String EXTRA_REQID   = "E_REQID";
	public static final String EXTRA_ORIGIN  = "E_ORIGIN";
	private List<HttpdRequest> mHiRequests = new ArrayList<HttpdRequest>();
	private List<HttpdRequest> mLoRequests = new ArrayList<HttpdRequest>();
	private List<HttpdRequest> mOKRequests = new ArrayList<HttpdRequest>();
	private List<HttpdRequest> mKORequests = new ArrayList<HttpdRequest>();
	private HttpGet mGetReq = null;
	private HttpPost mPostReq = null;
	private HttpEntity mEntity = null;
	private DefaultHttpClient mClient = new DefaultHttpClient();
	private int mRequestCurId = 0;
	private int mRequestNextId = 0;
	private int mRequestOrigin = 0;
	private boolean	mReqInProgress = false;
	private	Thread mThread = new Thread( this );
	private boolean	mIsEnabled = true;
	Context			mContext = null;
	
	public void setContext( Context ctx ) {
		mContext = ctx;
	}
	
	public synchronized void setIsEnabled( boolean isenabled ) {
			mIsEnabled = isenabled;
			notify();
	}
	public boolean isEnabled() {
		return mIsEnabled;
	}
	
	public int currentRequestId() {
		return mRequestCurId;
	}
	
	/**
	 * Pre-increment means the first value is 1 and 0 is never returned, so 0 stays free as the
	 * match-any origin in popMyFirstProcessedRequest.
	 */
	public int uniqueRequestOriginator() {
		mRequestOrigin += 1;
		return mRequestOrigin;
	}
	/**
	 * Append a new request (high priority one) to the queue manager 
	 * @param req new HttpdRequest instance to execute
	 * @return the Id of this request 
	 */
	public synchronized int appendHiRequest( HttpdRequest req ) {
		// Post-increment, so the first request gets id 0.
		req.setId( mRequestNextId++);
		mHiRequests.add(req);
		// Wakes the worker from either wait, so the new request is taken at once.
		notify();
		return req.getId();
	}
	/**
	 * Append a new request (low priority one) to the queue manager 
	 * @param req new HttpdRequest instance to execute
	 * @return the Id of this request 
	 */
	public synchronized int appendLoRequest( HttpdRequest req ) {
		req.setId( mRequestNextId++);
		mLoRequests.add(req);
		notify();
		return req.getId();
	}
	/**
	 * Get the result of an already processed request. The result request is then removed from the manager queue
	 *  
	 * @param origin a unique identifier got with 'uniqueRequestOriginator'. Is equal to the origin field of
	 * 	the request. If origin is 0, then the first processed request (OK or KO) will be returned.
	 * @return an HttpdRequest instance processed (contain either processed data or error)
	 */
	public synchronized HttpdRequest popMyFirstProcessedRequest( int origin ) {
		HttpdRequest req = null;
		// Successes are searched before failures, so with origin 0 an OK result is returned ahead
		// of any older KO result.
		for(int i=0; i<mOKRequests.size(); i++) 
			if( origin == 0 || mOKRequests.get(i).getOrigin() == origin) {
				req = mOKRequests.remove(i);
				break;
			}
		if( req == null)
			for(int i=0; i<mKORequests.size(); i++) 
				if( origin == 0 || mKORequests.get(i).getOrigin() == origin) {
					req = mKORequests.remove(i);
					break;
				}
		return req;
	}
	/**
	 * Get the result of an already processed request. The result request is then removed from the manager queue
	 * 
	 * @param reqid is the Id of the wanted request. This information was get with the 'appendXRequest'
	 * @return an HttpdRequest instance processed (contain either processed data or error)
	 */	
	public synchronized HttpdRequest popProcessedRequest( int reqid ) {
		HttpdRequest req = null;
		for(int i=0; i<mOKRequests.size(); i++) 
			if( mOKRequests.get(i).getId() == reqid ) 
				req = mOKRequests.remove(i);
		// Returns null when the id is unknown or not yet processed.
		if( req == null)
			for(int i=0; i<mKORequests.size(); i++) 
				if( mKORequests.get(i).getId() == reqid )
					req = mKORequests.remove(i);
		return req;		
	}
	/**
	 * This method is ONLY for private usage of HttpManager thread main loop
	 * @param req is the HttpdRequest instance waiting to be processed.
	 * @return : true if ok else false
	 */
	private boolean execThreadRequest( HttpdRequest req) {
		boolean			res = false;
		HttpResponse 	response = null;
		
		Log.d("HttpManager", String.format("HttpManager.execThreadRequest: handling id:%d...", req.getId()));
		try {
			String reqUri = req.getUri();
			// method 0: GET, 1: POST with form entity, 2: download (plain POST); data type 1 is an XHR request
			switch( req.getMethod()) {
				case 1 :
					mPostReq = new HttpPost(reqUri);
					if( req.getDataType() == 1 ) {
						mPostReq.addHeader("X-Requested-With", "XMLHttpRequest");
					}
					// The encoding failure of UrlEncodedFormEntity is an IOException and is caught
					// below.
					mPostReq.setEntity( new UrlEncodedFormEntity(req.getPostEntity()));
					response = mClient.execute(mPostReq);
					break;
					case 0 :
					mGetReq = new HttpGet(reqUri);
					if( req.getDataType() == 1 ) {
						mGetReq.addHeader("X-Requested-With", "XMLHttpRequest");
					}					
					response = mClient.execute(mGetReq);
					break;
					case 2 :
					mPostReq = new HttpPost(reqUri);
					response = mClient.execute(mPostReq);
					break;
			}
			Log.d("HttpManager", "HttpManager.execThreadRequest: start:"+reqUri);
			mEntity = response.getEntity();
			Log.d("HttpManager", "HttpManager.execThreadRequest: stop:");
			if( mEntity == null ) {
				req.SetError("Null entity recived");
			} else if( response.getStatusLine().getStatusCode() >= 400 ) {
				EntityUtils.consume(mEntity);
				req.SetError(response.getStatusLine().toString());
			} else {
				// The entity is read into memory, so the next request can reuse the connection.
				req.setEntity(mEntity);
				res = true;
			}
		} catch (ClientProtocolException e) {
		    Log.d("HttpManager", "HttpManager.execThreadRequest: "+e.getMessage());
		    req.SetError(e.getMessage());
		} catch (IOException e) {
		    Log.d("HttpManager", "HttpManager.execThreadRequest: "+e.getMessage());
		    req.SetError(e.getMessage());
		} catch ( IllegalArgumentException e ) {
		    Log.d("HttpManager", "HttpManager.execThreadRequest: "+e.getMessage());
		    req.SetError(e.getMessage());
		}
		Log.d("HttpManager", String.format("HttpManager.execThreadRequest: ...handled id:%d err:%b --> res:%b",
			req.getId(), req.getError(), res));
		return res;
	}
	/**
	 * This method is ONLY for private usage of mThread
	 */
	@Override
	public void run() {
		boolean		isrunning = true;
		
		Log.d("HttpManager", "HttpManager.run thread started");
		while( !mThread.isInterrupted() && isrunning ) {
			try {
				HttpdRequest req = null;
				// This wait has no timeout: setIsEnabled and the appends notify.
				if( !isEnabled() ) {
					synchronized(this) { wait();}
					continue;
				}
				else synchronized(this) {
					if( mHiRequests.size() > 0 )
						req = mHiRequests.remove(0);
					else if( mLoRequests.size() > 0 )
						req = mLoRequests.remove(0);
					else {
						// IDLE is broadcast once per busy period, on the change from working to an
						// empty queue.
						if( mReqInProgress ) {
							mReqInProgress = false;
							mContext.sendBroadcast( new Intent(INTENT_IS_IDLE));
							Log.d("HttpManager", "run: request queue is empty");
						}
					}
				}
                // The timeout means the queue is rechecked at least every 2500 ms even without
                // notify.
                if( req == null )
					synchronized(this) { wait( 2500 );}
				else {
					// RUNNING is broadcast once when a busy period starts.
					if( !mReqInProgress ) {
						mReqInProgress = true;
						mContext.sendBroadcast( new Intent(INTENT_IS_RUNNING));
					}
					Log.d("HttpManager", "run: a new request is present");
					mRequestCurId = req.getId();
					if( execThreadRequest(req))
						{
						// The result is listed before the broadcast so a receiver can pop it on
						// receipt.
						synchronized(this) { mOKRequests.add(req); }
						mContext.sendBroadcast( new Intent(INTENT_REQUESTOK)
							.putExtra( EXTRA_REQID, req.getId())
							.putExtra( EXTRA_ORIGIN, req.getOrigin()));
						}
					else {
						synchronized(this) { mKORequests.add(req); }
						mContext.sendBroadcast( new Intent(INTENT_REQUESTKO)
							.putExtra( EXTRA_REQID, req.getId())
							.putExtra( EXTRA_ORIGIN, req.getOrigin()));
					}
				}				
			} catch( InterruptedException ex ) {
				Log.d("HttpManager", "HttpManager.run: InterruptedException "+ex.getMessage());
				isrunning = false;
			}
		}
	}
	/**
	 * To start the manager. This method is needed to be called otherwise the manager thread is never started.
	 */
	public void startThread() {
		// A Thread starts only once, so a second call, or a call after stopThread, throws
		// IllegalThreadStateException.
		mThread.start();
	}
	/**
	 * To stop the manager. This method is needed to be called otherwise the manager thread never stop !!!
	 * Call this method in the access activity onDestroy to avoid infinite run.
	 */
	public void stopThread() {
		Log.d("HttpManager", "HttpManager.stopThread: interrupt...");
		// join blocks the caller until any in-flight request completes.
		mThread.interrupt();
		try {
			Log.d("HttpManager", "HttpManager.stopThread: join...");
			mThread.join();
		} catch ( InterruptedException e ) {
			Log.d("HttpManager", "HttpManager.stopThread: "+e.getMessage());
		}
		Log.d("HttpManager", "HttpManager.stopThread: terminated.");
	}
	
	

}
