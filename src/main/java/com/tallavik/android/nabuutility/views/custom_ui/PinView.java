/*
 * A PIN entry field that keeps the caret at the end of its text and reports backspaces pressed
 * while the field is empty to the registered OnDeleteListener. Backspace is caught both as a DEL
 * key event and as a one-character deleteSurroundingText call, which soft keyboards may send
 * instead of key events.
 */
package com.tallavik.android.nabuutility.views.custom_ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class PinView extends EditText {

    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        // Any caret or selection not at the end is replaced by a caret at the end. setSelection
        // calls back here with matching values, which then reach super.
        Editable text = getText();
        if (text != null) {
            if (selStart != text.length() || selEnd != text.length() ) {
                setSelection(text.length(), text.length());
                return;
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the keyboard's connection so that delete requests pass through
        // DeleteAwareInputConnection.
        return new DeleteAwareInputConnection(super.onCreateInputConnection(outAttrs), true);
    }


    private class DeleteAwareInputConnection extends InputConnectionWrapper {
        public DeleteAwareInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // The length is checked before the key is applied, so only a DEL on an already empty
            // field reaches the listener; deleteListener must be set before such input arrives.
            if(event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                if (PinView.this.getText().length() == 0)
                    deleteListener.onDelete(PinView.this);
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {

            // Turns a one-character backward delete into DEL down and up events. They go straight
            // to the wrapped connection, bypassing this class's sendKeyEvent, so the listener is
            // not called twice. The result is true only if both events are accepted.
            if (beforeLength == 1 && afterLength == 0) {
                if (PinView.this.getText().length() == 0)
                    deleteListener.onDelete(PinView.this);
                return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

            }
            // Any other deletion passes through unchanged.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    private OnDeleteListener deleteListener;

    public void setDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public interface OnDeleteListener {
        void onDelete(PinView view);
    }
}
