/*
 * Inflates the add header and list layout into this vertical layout and wires both the add button
 * and the keyboard action to addItem. addItem trims the typed text and passes it to the
 * BatListener set by setAddItemListener. The inner RecyclerView is reached through getView, and
 * revertAnimation closes the add field.
 */
package com.talderix.hijrahapp.providers.amalharian.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.talderix.hijrahapp.R;
import com.talderix.hijrahapp.providers.amalharian.listeners.BatListener;

/**
 * The Bat list: an add-item header (text field and button) above a RecyclerView.
 */
public class BatRecyclerView extends LinearLayout {

    private final RecyclerView mRecyclerView;
    private final EditText mEditText;
    private BatListener mListener;

    public BatRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attached to this layout, so the ids below are found among this view's children; the
        // layout must define bat_list, bat_edit_text and bat_add.
        LayoutInflater.from(context).inflate(R.layout.bat_recycler_view, this, true);
        mRecyclerView = findViewById(R.id.bat_list);
        mEditText = findViewById(R.id.bat_edit_text);
        Button addButton = findViewById(R.id.bat_add);
        addButton.setOnClickListener(v -> addItem());
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Handles both the keyboard's done action and a hardware enter key. Only the key-down
            // event is acted on, so one press adds once, and returning true marks the event
            // handled.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                addItem();
                return true;
            }
            return false;
        });
    }

    public RecyclerView getView() {
        return mRecyclerView;
    }

    public void setAddItemListener(BatListener listener) {
        mListener = listener;
    }

    /**
     * Leaves the add field: clears its text and focus and hides the keyboard.
     */
    public void revertAnimation() {
        mEditText.setText("");
        mEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void addItem() {
        String text = mEditText.getText().toString().trim();
        // Blank or whitespace-only input, or no listener yet, does nothing and leaves the field as
        // typed.
        if (text.isEmpty() || mListener == null) return;
        mListener.add(text);
        mEditText.setText("");
        // Scrolls to the first row, so an item placed at the top of the list is in view.
        mRecyclerView.scrollToPosition(0);
    }
}
