/*
 * Answer callbacks for Dialogs, all empty by default so a listener overrides only the answers it
 * needs. Dialogs calls onOpen after showing, then exactly one answer callback from finish.
 */
package ui.prompt;

/**
 * Answers of a message dialog. A confirmation reports onOpen when shown, then onConfirm, onCancel,
 * or onDismiss when its time runs out; a three-button question reports onAccept, onDecline or
 * onCancel. Each method does nothing unless overridden.
 */
public interface DialogListener {
	default void onOpen(){
	}

	default void onConfirm(){
	}

	default void onCancel(){
	}

	default void onDismiss(){
	}

	default void onAccept(){
	}

	default void onDecline(){
	}
}
