/*
 * Holds one TextToSpeech instance, shared through getInstance. Each request gets a unique
 * utterance id and waits in pending until the engine reports done or error for that id, or until
 * speak or synthesizeToFile refuses it at once; finish then marks the request done. The chosen
 * language is remembered and applied once initialisation succeeds, or straight away if it already
 * has.
 */
package app.devices;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import game.engine.GameEngine;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * The speech engine (Android TextToSpeech): speaks texts or writes them to audio files, in the
 * language chosen with setLanguage(). ready turns true once the engine has started; enabled stays
 * true while it works.
 */
public class SpeechEngine extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
	/**
	 * Created on first use by getInstance; peek never creates it.
	 */
	static SpeechEngine instance = null;

	public volatile boolean ready = false;
	public volatile boolean enabled = false;
	final TextToSpeech engine;
	/**
	 * Kept so a language chosen before onInit is still applied when the engine becomes ready.
	 */
	volatile String language = null;
	/**
	 * Requests keyed by utterance id; an entry leaves only through finish.
	 */
	final Hashtable<String, SpeechRequest> pending = new Hashtable<String, SpeechRequest>();
	/**
	 * Counter for utterance ids, read and incremented only inside the synchronized register.
	 */
	int nextId = 0;

	public static synchronized SpeechEngine getInstance(Context context) {
		if (instance == null)
			instance = new SpeechEngine(context);
		return instance;
	}

	/** The speech engine if it has been started, else null. */
	public static synchronized SpeechEngine peek() {
		return instance;
	}

	SpeechEngine(Context context) {
		// Initialisation runs asynchronously; onInit reports its result later.
		engine = new TextToSpeech(context.getApplicationContext(), this);
		engine.setOnUtteranceProgressListener(this);
	}

	@Override
	public void onInit(int status) {
		// ready is set last, so a reader that sees ready true also sees the final enabled value.
		enabled = status == TextToSpeech.SUCCESS;
		if (enabled && language != null)
			applyLanguage();
		ready = true;
	}

	public Set<Locale> getAvailableLocales() {
		Set<Locale> locales = ready ? engine.getAvailableLanguages() : null;
		return locales == null ? Collections.<Locale> emptySet() : locales;
	}

	/** Chooses the speech language, e.g. "zh_CN" or "en_US". */
	public void setLanguage(String name) {
		language = name;
		if (ready && enabled)
			applyLanguage();
	}

	void applyLanguage() {
		// "zh_CN" gives Locale("zh", "CN"); a name without '_' gives a language-only locale.
		String[] parts = language.split("_");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		int result = engine.setLanguage(locale);
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
			GameEngine.logWarning("speech language " + language + " not available");
	}

	synchronized String register(SpeechRequest r) {
		// Ids run tts0, tts1, and so on; registering before speak lets an early callback find its
		// request.
		String id = "tts" + (nextId++);
		pending.put(id, r);
		return id;
	}

	/** Speaks the request's text after those already queued. */
	public void process(SpeechRequest r) {
		String id = register(r);
		// A refused utterance is finished here as failed, so whoever waits on the request sees
		// done.
		if (engine.speak(r.text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS)
			finish(id, false);
	}

	/** Stops talking at once and drops what the engine has queued. */
	public void stop() {
		engine.stop();
	}

	/** Writes the request's text as audio into its file. */
	public void processFile(SpeechRequest r) {
		String id = register(r);
		if (engine.synthesizeToFile(r.text, null, r.file, id) != TextToSpeech.SUCCESS)
			finish(id, false);
	}

	void finish(String id, boolean ok) {
		// remove makes a second report for the same id do nothing.
		SpeechRequest r = pending.remove(id);
		if (r != null) {
			// failed is written before done, so a poller that sees done reads the final failed
			// value.
			r.failed = !ok;
			r.done = true;
		}
	}

	@Override
	public void onStart(String utteranceId) {
	}

	@Override
	public void onDone(String utteranceId) {
		finish(utteranceId, true);
	}

	@Override
	public void onError(String utteranceId) {
		finish(utteranceId, false);
	}
}
