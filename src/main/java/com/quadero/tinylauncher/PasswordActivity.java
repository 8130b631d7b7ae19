/*
 * Screen that collects a four-character code and either returns it to the caller or rejects it
 * against a list of expected codes. The static factories pack the title, the expected list, an
 * exclude flag and an error string into the intent, and onCreate reads them back. A text watcher
 * then checks the input each time it reaches four characters. An accepted code comes back as
 * OUT_EXTRA_PASSWORD with RESULT_OK; a rejected one shows the error and clears the field.
 */
package com.quadero.tinylauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

public class PasswordActivity extends Activity {
    private static final String IN_EXTRA_TITLE = "IN_EXTRA_TITLE";
    private static final String IN_EXTRA_EXPECTED = "IN_EXTRA_EXPECTED";
    private static final String IN_EXTRA_EXCLUDE = "IN_EXTRA_EXCLUDE";
    private static final String IN_EXTRA_NON_MATCH_ERROR_STRING =
            "IN_EXTRA_NON_MATCH_ERROR_STRING";
    /**
     * A parcelable list that finishWithPassword copies into the result whenever the launching
     * intent carried one.
     */
    private static final String IN_OUT_EXTRA_STATE = "IN_OUT_EXTRA_STATE";

    public static final String OUT_EXTRA_PASSWORD = "OUT_EXTRA_PASSWORD";

    private int titleResId;
    private List<String> expectedPasswords;
    /**
     * When true, the expected list holds codes to refuse; when false, it holds the only codes to
     * accept.
     */
    private boolean excludeMode;
    private int nonMatchErrorResId;
    private EditText passwordInput;
    private TextView titleView;
    private TextView infoView;

    /**
     * An empty expected list and no error string make any four-character entry acceptable.
     */
    public static Intent createSetPasswordIntent(Context context, int titleResId) {
        return createIntent(context, titleResId, Lists.newArrayList(), false, 0);
    }

    public static Intent createConfirmIntent(Context context, int titleResId, String password,
                                             int errorResId) {
        return createVerifyIntent(context, titleResId, password, false, errorResId);
    }

    /**
     * Wraps a single code in the expected list, and exclude decides whether that code is required
     * or refused.
     */
    public static Intent createVerifyIntent(Context context, int titleResId, String password,
                                            boolean exclude, int errorResId) {
        ArrayList<String> expectedPasswords = Lists.newArrayList(new String[]{password});
        return createIntent(context, titleResId, expectedPasswords, exclude, errorResId);
    }

    public static Intent createIntent(Context context, int titleResId,
                                      ArrayList<String> expectedPasswords, boolean exclude,
                                      int errorResId) {
        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra(IN_EXTRA_TITLE, titleResId);
        intent.putExtra(IN_EXTRA_EXPECTED, expectedPasswords);
        intent.putExtra(IN_EXTRA_EXCLUDE, exclude);
        intent.putExtra(IN_EXTRA_NON_MATCH_ERROR_STRING, errorResId);
        return intent;
    }

    public void finishWithPassword(String password) {
        Intent output = new Intent();
        output.putExtra(OUT_EXTRA_PASSWORD, password);
        ArrayList<Parcelable> parcelables =
                getIntent().getParcelableArrayListExtra(IN_OUT_EXTRA_STATE);
        if (parcelables != null) {
            output.putParcelableArrayListExtra(IN_OUT_EXTRA_STATE, parcelables);
        }
        setResult(RESULT_OK, output);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);
        Intent intent = getIntent();
        titleResId = intent.getIntExtra(IN_EXTRA_TITLE, 0);
        expectedPasswords = intent.getStringArrayListExtra(IN_EXTRA_EXPECTED);
        excludeMode = intent.getBooleanExtra(IN_EXTRA_EXCLUDE, false);
        nonMatchErrorResId = intent.getIntExtra(IN_EXTRA_NON_MATCH_ERROR_STRING, 0);

        passwordInput = findViewById(R.id.password);
        titleView = findViewById(R.id.title);
        infoView = findViewById(R.id.info);

        titleView.setText(titleResId);
        passwordInput.addTextChangedListener(new TextWatcher() {
            // Keeps the error visible while the input is being cleared.
            private boolean ignoreChanges = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the fourth character triggers a check; shorter input just clears any
                // earlier error.
                if (s.length() == 4) {
                    String maybePassword = s.toString();
                    // Rejection happens when membership equals excludeMode. With expected ["1234"]
                    // and excludeMode false, entering "1235" gives contains false, which equals
                    // false, so the error shows; in exclude mode "1234" is the code refused. An
                    // empty list never rejects.
                    if (!expectedPasswords.isEmpty() &&
                            expectedPasswords.contains(maybePassword) == excludeMode) {
                        infoView.setText(nonMatchErrorResId);
                        // setText("") calls afterTextChanged again synchronously with empty text,
                        // and the flag is raised only around that call so it leaves the new error
                        // in place.
                        ignoreChanges = true;
                        passwordInput.setText("");
                        ignoreChanges = false;
                    } else {
                        finishWithPassword(maybePassword);
                    }
                } else {
                    if (!ignoreChanges) {
                        infoView.setText("");
                    }
                }
            }
        });
    }
}
