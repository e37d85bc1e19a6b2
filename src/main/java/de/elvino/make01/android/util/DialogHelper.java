/*
 * Builds and shows AlertDialogs: message dialogs with up to three buttons, item pickers and
 * text-input prompts. Buttons are described by ButtonDefinition, which carries either a string
 * resource id or a literal label plus a click listener. The public edit-text methods fill in
 * defaults and funnel into a single private builder, which reports the entered text through
 * OnTextInputListener.
 */
package de.elvino.make01.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import de.obvetec.util.Strings;

public class DialogHelper {

	/**
	 * Both constants carry a null listener, so their button only closes the dialog.
	 */
	public static final ButtonDefinition DEFAULT_CANCEL_DIALOG_LISTENER = new ButtonDefinition(android.R.string.cancel, null);
	public static final ButtonDefinition DEFAULT_DIALOG_OK_LISTENER = new ButtonDefinition(android.R.string.ok, null);

	/**
	 * Zeigt einen MessageDialog. In der "String.format()-Syntax" können zusätzliche Parameter angehängt werden.
	 * @param context
	 * @param titleId
	 * @param msgId
	 * @param params
	 * @return der erzeugte Dialog
	 */
	public static AlertDialog showAlertDialog(final Context context, final int titleId, final int msgId, final Object... params) {
		String title = context.getResources().getString(titleId);
		// Only the message is formatted with params; the title resource is read as is.
		String msg = context.getResources().getString(msgId, params);
		// An empty button array makes createAlertDialog add a default OK button.
		return showAlertDialog(context, title, msg, new ButtonDefinition[0]);
	}
	
	/**
	 * Erzeugt einen Dialog mit den übergebenen Parametern. Standard-Buttons werden keine hinzugefügt.
	 * @param context
	 * @param titleId
	 * @param msgId
	 * @param listeners
	 */
	public static void showButtonsAlertDialog(final Context context, final int titleId, final int msgId, final ButtonDefinition... listeners) {
		String title = context.getResources().getString(titleId);
		String msg = context.getResources().getString(msgId);
		showAlertDialog(context, title, msg, listeners);
	}
	
	/**
	 * Erzeugt einen Dialog mit den übergebenen Parametern. Standard-Buttons werden keine hinzugefügt.
	 * @param context
	 * @param title
	 * @param msg
	 * @param listeners
	 */
	public static AlertDialog showAlertDialog(final Context context, final String title, final String msg, final ButtonDefinition... listeners) {
		AlertDialog alertDialog = createAlertDialog(context, title, msg, listeners);
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Erzeugt einen Dialog mit den übergebenen Parametern. Standard-Buttons werden keine hinzugefügt.
	 * @param context
	 * @param title
	 * @param msg
	 * @param listeners
	 */
	public static AlertDialog createAlertDialog(final Context context, final String title, final String msg, final ButtonDefinition... listeners) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		// Non-null definitions fill the first, second and third button slots in order; null
		// entries take no slot and any beyond the third are ignored. For example {null, A, B} puts
		// A in the first slot and B in the second.
		if (listeners.length > 0) {
			int buttonCount = 0;
			for (int i = 0; i < listeners.length; i++) {
				ButtonDefinition listener = listeners[i];
				if (listener != null) {
					String buttonText = listener.getLabel(context);
					switch (buttonCount) {
					case 0:
						alertDialog.setButton(buttonText, listener.getListener());
						break;
					case 1:
						alertDialog.setButton2(buttonText, listener.getListener());
						break;
					case 2:
						alertDialog.setButton3(buttonText, listener.getListener());
						break;
					}
					buttonCount++;
				}
			}
		}
		else {
			// With no definitions at all, an OK button with no listener is added so the dialog can
			// still be closed.
			alertDialog.setButton(context.getString(android.R.string.ok), (DialogInterface.OnClickListener)null);
		}
		return alertDialog;
	}
	
	public interface ItemClickedListener {
		void itemClicked(int index);
	}
	
	public static void showSelectDialog(Context activity, Integer labelId, int itemListId, final ItemClickedListener itemListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (labelId != null)
			builder.setTitle(labelId);
		builder.setItems(itemListId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped entry in the itemListId array.
				itemListener.itemClicked(which);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	public static AlertDialog showEditTextLineAlert(Context activity, Integer labelId, Integer messageId, String editText, boolean forceKeyboard, OnTextInputListener onTextInput) {
		// Single-line variant; passing no inputType leaves the EditText's own default.
		return showEditTextAlert(activity, labelId, messageId, editText, true, forceKeyboard, onTextInput, null);
	}
	
	public static AlertDialog showEditTextLineAlert(Context activity, Integer labelId, Integer messageId, String editText, boolean forceKeyboard, int inputType, OnTextInputListener onTextInput) {
		return showEditTextAlert(activity, labelId, messageId, editText, true, forceKeyboard, inputType, onTextInput, null);
	}
	
	public static AlertDialog showEditTextLineAlert(Context activity, Integer labelId, Integer messageId, String editText, boolean forceKeyboard, OnTextInputListener onTextInput, OnClickListener onCancel) {
		return showEditTextAlert(activity, labelId, messageId, editText, true, forceKeyboard, onTextInput, onCancel);
	}
	
	public static AlertDialog showEditTextAlert(Context activity, Integer labelId, Integer messageId, String editText, boolean forceKeyboard, OnTextInputListener onTextInput) {
		// Multi-line variant of the prompt, with no cancel listener.
		return showEditTextAlert(activity, labelId, messageId, editText, false, forceKeyboard, onTextInput, null);
	}
	
	private static AlertDialog showEditTextAlert( Context activity, Integer labelId, Integer messageId, String editText, boolean singleLine, final boolean forceKeyboard, OnTextInputListener onTextInput, OnClickListener onCancel) {
		// An inputType of 0 is the marker for keeping the field's default input type.
		return showEditTextAlert(activity, labelId, messageId, editText, singleLine, forceKeyboard, 0, onTextInput, onCancel);
	}
	
	private static AlertDialog showEditTextAlert( Context activity, Integer labelId, Integer messageId, String editText, boolean singleLine, final boolean forceKeyboard, int inputType, final OnTextInputListener onTextInput, OnClickListener onCancel) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    	if (labelId != null)
	    	alert.setTitle(labelId);
    	if (messageId != null)
    		alert.setMessage(messageId);
    	
    	final EditText input = new EditText(activity);
    	input.setSingleLine(singleLine);
    	input.setText(editText);
    	// Only a positive inputType is applied; 0 or less leaves the default.
    	if (inputType > 0)
    		input.setInputType(inputType);
    	alert.setView(input);
    	final AlertDialog dialog;
    	alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
    	    Editable value = input.getText();
    	    String text = value.toString();
    	    // The dialog is dismissed before the callback runs, so the callback sees it already
    	    // closed.
    	    dialog.dismiss();
    	    onTextInput.onTextInput(Strings.nullIfEmpty(text));
    	  }
    	});
    	// Cancel calls onCancel, which may be null; onTextInput is never called on cancel.
    	alert.setNegativeButton(android.R.string.cancel, onCancel);
    	// The shown dialog is needed so the focus listener below can reach its window.
    	dialog = alert.show();
	    if (forceKeyboard)
	    	input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					// Asks for the soft keyboard to stay visible whenever the text field gains
					// focus.
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
    	return dialog;
	}
	
	public interface OnTextInputListener {
		void onTextInput(String text);
	}
	
	public static class ButtonDefinition {
		
		private final Integer labelId;
		private final String label;
		private final OnClickListener listener;
		
		/**
		 * Resource-id label, resolved only when the dialog is built.
		 */
		public ButtonDefinition(int labelId, OnClickListener listener) {
			this.labelId = labelId;
			this.label = null;
			this.listener = listener;
		}
		
		public ButtonDefinition(String label, OnClickListener listener) {
			this.labelId = null;
			this.label = label;
			this.listener = listener;
		}
		
		public String getLabel(Context context) {
			// Exactly one of labelId and label is set by the constructors; a set resource id is
			// resolved through the context, otherwise the literal label is returned.
			return (labelId != null) ? context.getResources().getString(labelId) : label;
		}

		/**
		 * @return listener
		 */
		public OnClickListener getListener() {
			return listener;
		}
	}
}
