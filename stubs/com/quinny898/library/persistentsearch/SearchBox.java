/*
 * Stand-in for the persistentsearch library's com.quinny898.library.persistentsearch.SearchBox (no
 * registry serves it). The app calls it through the library's shrunk names, kept here:
 *   a(int, Activity) opens the box, a(Activity) closes it, e() puts the keyboard away,
 *   SearchBox.d is the search listener (a() opened, b() closed, a(String) text changed,
 *   b(String) search submitted), SearchBox.a is the menu listener (a() = back button pressed).
 * A small working search bar: back button, text field, clear button. Written for this app.
 */
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchBox extends LinearLayout {

    /** Search listener. */
    public interface d {
        /** The box was opened. */
        void a();

        /** The box was closed. */
        void b();

        /** The text changed to term. */
        void a(String term);

        /** The user submitted query (keyboard search key). */
        void b(String query);
    }

    /** Menu listener. */
    public interface a {
        /** The back button at the start of the box was pressed. */
        void a();
    }

    private final EditText searchField;
    private d searchListener;
    private a menuListener;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }

        ImageButton back = new ImageButton(context);
        back.setImageResource(android.R.drawable.ic_menu_revert);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setContentDescription("Back");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.a();
                }
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setBackgroundColor(Color.TRANSPARENT);
        searchField.setTextColor(Color.BLACK);
        searchField.setHintTextColor(Color.GRAY);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchListener != null) {
                    searchListener.a(s.toString());
                }
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchListener != null) {
                    searchListener.b(getSearchText());
                    return true;
                }
                return false;
            }
        });
        addView(searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageButton clear = new ImageButton(context);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setBackgroundColor(Color.TRANSPARENT);
        clear.setContentDescription("Clear");
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Hidden until opened from the menu.
        setVisibility(GONE);
    }

    public void setSearchHint(String hint) {
        searchField.setHint(hint);
    }

    public void setSearchListener(d listener) {
        searchListener = listener;
    }

    public void setMenuListener(a listener) {
        menuListener = listener;
    }

    public String getSearchText() {
        return searchField.getText().toString();
    }

    /** Opens the box (from the menu item with the given id) and gives it the keyboard. */
    public void a(int menuItemId, Activity activity) {
        setVisibility(VISIBLE);
        searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
        if (searchListener != null) {
            searchListener.a();
        }
    }

    /** Closes the box, clearing its text. */
    public void a(Activity activity) {
        e();
        searchField.setText("");
        setVisibility(GONE);
        if (searchListener != null) {
            searchListener.b();
        }
    }

    /** Puts the soft keyboard away. */
    public void e() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }
}
