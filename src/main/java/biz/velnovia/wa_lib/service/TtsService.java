/*
 * Wraps a TextToSpeech engine created in onCreate; onInit sets Italian once the engine reports
 * success. speak does nothing until setEnabled(true), and onDestroy shuts the engine down.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Sintesi vocale (TextToSpeech in italiano); parla solo se abilitata.
 */
public class TtsService implements TextToSpeech.OnInitListener {
	private TextToSpeech mTts = null;
	private boolean mEnabled = false;

	public void onCreate(Context ctx){
		// The engine starts asynchronously, and onInit on this listener is called later.
		mTts = new TextToSpeech(ctx, this);
	}

	public void onInit(int status){
		if(status == TextToSpeech.SUCCESS){
			// The result code is only logged; speaking goes on whatever setLanguage returns.
			int res = mTts.setLanguage(Locale.ITALIAN);
			Log.d("TtsService", "onInit: language res:" + res);
		}else
			Log.d("TtsService", "onInit: failed status:" + status);
	}

	public void setEnabled(boolean enabled){
		mEnabled = enabled;
	}

	/**
	 * @param flush true: interrompe quanto in coda; false: accoda
	 */
	public void speak(String text, boolean flush){
		// A disabled service drops the text; nothing is queued for later.
		if(mEnabled)
			mTts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
	}

	public boolean isSpeaking(){
		return mTts.isSpeaking();
	}

	public void stop(){
		mTts.stop();
	}

	public void onDestroy(){
		mTts.shutdown();
	}
}
