/*
 * Ties a text field to a clear-button container: every text change reports the query to the
 * subclass and updates the button's visibility, and a click either empties the field or, when
 * clearable, hides the keyboard and calls onClear.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import app.widget.AppUtils;

public abstract class SearchField {

    private final EditText field;
    private final View container;
    private final boolean clearable;

    protected SearchField(EditText field, View container, boolean clearable) {
        this.field = field;
        this.container = container;
        this.clearable = clearable;
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onQueryChanged(s.toString());
                updateVisibility();
            }
        });
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearClicked();
            }
        });
        // Sets the first visibility here, since the watcher only fires on later edits.
        updateVisibility();
    }

    protected abstract void onQueryChanged(String text);
    protected abstract void onClear();

    /**
     * A click on a non-empty field only empties it, which reports the empty query through the
     * watcher; a click on an already empty field closes the search only when clearable.
     */
    private void onClearClicked() {
        if (field.getText().length() > 0) {
            field.setText("");
        } else if (clearable) {
            AppUtils.hideKeyboard(field);
            onClear();
        }
    }

    /**
     * Visible while there is text, or at all times when clearable.
     */
    private void updateVisibility() {
        container.setVisibility(
                field.getText().length() > 0 || clearable ? View.VISIBLE : View.GONE);
    }
}
