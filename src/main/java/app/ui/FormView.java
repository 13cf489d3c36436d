/*
 * Lays out a vertical Android form with a title, one text input prefilled with the given text, and
 * one button per command added. A click looks up the command for its button and hands it to
 * runCommand on the engine's main thread instead of running it in the click handler. Attaching to
 * a window focuses the input and toggles the soft keyboard, and detaching toggles it again. Both
 * happen through the activity's runOnUi. setTitle updates the visible title and the view's content
 * description together.
 */
package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gpslook.android.MainActivity;

import game.engine.GameEngine;

import java.util.Hashtable;

import tasks.AlertListener;

public abstract class FormView extends LinearLayout implements CommandListener, View.OnClickListener {

    EditText inputField = null;
    TextView titleView = null;
    Hashtable commandButtons = new Hashtable();

    public FormView(String title, String text, int maxSize, int constraints) {
        super(MainActivity.instance);
        this.setOrientation(LinearLayout.VERTICAL);
        this.titleView = new TextView(MainActivity.instance);
        this.titleView.setText(title);
        this.addView(this.titleView);
        this.inputField = new EditText(MainActivity.instance);
        this.inputField.setText(text);
        // The caret starts at the end of the prefilled text, so text must be non-null.
        this.inputField.setSelection(text.length());
        this.addView(this.inputField);
        this.setTitle(title);
    }

    public void addCommand(Command command) {
        Button button = new Button(MainActivity.instance);
        button.setText(" " + command.getLabel() + " ");
        this.addView(button);
        button.setOnClickListener(this);
        // Each button is the key that onClick uses to find its command.
        this.commandButtons.put(button, command);
    }

    public void runCommand(Command command, CommandListener listener) {
    }

    public void setCommandListener(CommandListener listener) {
    }

    public String getString() {
        return this.inputField.getText().toString();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onAttachedToWindow() {
        MainActivity.instance.runOnUi(new Runnable() {
            @Override
            public void run() {
                // Focus is requested in touch mode as well as normally, so the input is focused
                // whichever mode the view is in.
                FormView.this.inputField.requestFocusFromTouch();
                FormView.this.inputField.requestFocus();
                ((InputMethodManager)MainActivity.instance.getSystemService("input_method")).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        MainActivity.instance.runOnUi(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager)MainActivity.instance.getSystemService("input_method")).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        super.onDetachedFromWindow();
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
        super.setContentDescription(title);
    }

    public void setString(String text) {
        this.inputField.setText(text);
    }

    public void setMaxSize(int maxSize) {
    }

    @Override
    public void onClick(View view) {
        Command command = (Command)this.commandButtons.get(view);
        // The command and this form travel as the AlertListener's payload and sender.
        // GameEngine.runOnMainThread runs runCommand with a delay of 0.
        GameEngine.runOnMainThread(new AlertListener(command, this) {
            @Override
            public void run() {
                FormView.this.runCommand((Command) this.payload, (FormView) this.sender);
            }
        }, 0);
    }
}
