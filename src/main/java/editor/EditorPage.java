/*
 * Contains only the SubmitListener callback type used by editor forms; the class holds no state of
 * its own.
 */
package editor;

/**
 * Holds the callback of the editor forms (RescueFormPanel).
 */
public class EditorPage {
	/** Gets the checked values of a channel form: name, frequency and step as text, tones as item values. */
	public interface SubmitListener {
		void onSubmit(String name, String frequency, int startTone, int endTone, String step);
	}
}
