/*
 * Tests the text form in two ways. Format.prompt blocks its caller until the user answers, so it
 * runs on a background thread while the test presses the dialog's buttons. A FormView built
 * directly has its runCommand overridden to record the command, listener and thread that a button
 * click produces.
 */
package app.ui;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import testutil.TestApp;
import util.Format;

/** The text form: Format.prompt's question, and a form's commands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FormViewTest {
	/**
	 * A one-element array lets the background lambda write the answer; "unset" tells "no answer
	 * yet" apart from a null answer.
	 */
	final String[] answer = { "unset" };

	Thread ask(final String question) {
		// Starts prompt on a new thread, then waits up to 3 s for its dialog to show, failing if
		// it never does; the thread is returned so the caller can join it after answering.
		Thread t = new Thread(() -> answer[0] = Format.prompt(question, -1));
		t.start();
		assertTrue(TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));
		return t;
	}

	FormView form() {
		return (FormView) ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).getView();
	}

	@Test
	public void promptAsksInAFormAndGivesTheTypedText() throws Exception {
		TestApp.start();
		// on the UI thread it cannot wait, and answers at once
		assertNull(Format.prompt("Device id", -1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Thread t = ask("Device id");
		assertEquals("Device id", form().titleView.getText().toString());
		form().inputField.setText("20001");
		// The positive button makes prompt return the field's text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(100);
		t.join(2000);
		assertEquals("20001", answer[0]);
		ShadowAlertDialog.reset();
		t = ask("Device id");
		form().setString("20002");
		// Negative after setString makes prompt return null, so the text in the field is
		// discarded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle(100);
		t.join(2000);
		assertNull(answer[0]);
	}

	@Test
	public void aCommandButtonRunsItsCommandOnTheEngineThread() {
		TestApp.start();
		final Object[] ran = new Object[3];
		FormView f = new FormView("Rename", "Track 1", 20, 0) {
			@Override
			public void runCommand(Command c, CommandListener l) {
				ran[0] = c;
				ran[1] = l;
				ran[2] = Thread.currentThread().getName();
			}
		};
		Command save = new Command("Save");
		f.addCommand(save);
		assertEquals("Track 1", f.getString());
		// Child 2 is the button added for the command; its label is the command name with one
		// space padded on each side.
		Button b = (Button) f.getChildAt(2);
		assertEquals(" Save ", b.getText().toString());
		b.performClick();
		// The command reaches runCommand asynchronously, hence the wait, and on the thread named
		// MainThread.
		assertTrue(TestApp.waitFor(() -> ran[0] != null, 2000));
		assertSame(save, ran[0]);
		assertSame(f, ran[1]);
		assertEquals("MainThread", ran[2]);
	}
}
