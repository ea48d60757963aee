/*
 * Base for the app's screens. It finds the layout's toolbar on first request, offers soft keyboard
 * helpers, and builds simple screens from lines of text. It maps the home button to back and
 * records the front screen's class name in UserSession between onResume and onPause.
 */
package com.calnelin.peipei.activity.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.util.UserSession;

/**
 * Base of the screens with their own toolbar: it becomes the support action bar.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Cached after the first successful lookup.
     */
    private Toolbar toolbar;

    public Toolbar getToolbar() {
        // Works only after setContentView. Called earlier, the lookup finds nothing and returns
        // null; the field stays null, so a later call tries again.
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    public void showSoftKeyboard(EditText editText) {
        // Focus comes first because showSoftInput acts on the focused view.
        editText.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no window token to hide from, so nothing is done.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /** The content of a simple screen: these lines of text, one under the other. */
    protected LinearLayout setContentLines(CharSequence... lines) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px. setTextSize(16) below is
        // in sp.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        for (CharSequence line : lines) {
            TextView text = new TextView(this);
            text.setText(line);
            text.setTextSize(16);
            layout.addView(text);
        }
        // Replaces any earlier content. The layout is returned so a caller can add more views, as
        // MyProfileActivity does with its avatar.
        setContentView(layout);
        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up arrow, which is handled exactly like the back
        // button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The full class name of the subclass in front is stored, not BaseActivity.
        UserSession.setCurrentPage(getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so that, while no screen is in front, the session holds null instead of
        // the last screen's name.
        UserSession.setCurrentPage(null);
    }
}
