package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Reads text aloud with the phone's TextToSpeech engine. speak returns false while the engine is
 * not ready or speech is not allowed, so the caller can try again later.
 */
public class Speaker implements TextToSpeech.OnInitListener {

	private TextToSpeech tts;
	private boolean ready = false;
	private boolean allowed = false;

	public Speaker(Context context) {
		tts = new TextToSpeech(context, this);
	}

	public void allow(boolean allowed) {
		this.allowed = allowed;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			tts.setLanguage(new Locale("es"));
			ready = true;
		} else {
			ready = false;
		}
	}

	public boolean speak(String text) {
		if (!ready || !allowed) {
			return false;
		}
		tts.speak(text, TextToSpeech.QUEUE_ADD, null);
		return true;
	}

	public void pause(int duration) {
		tts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
	}

	public void destroy() {
		tts.shutdown();
	}
}
