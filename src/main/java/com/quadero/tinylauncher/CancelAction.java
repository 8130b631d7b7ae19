/*
 * Titled dialog entry whose run does nothing; it only supplies a labelled choice with no effect.
 */
package com.quadero.tinylauncher;

import app.widget.TitledRunnable;

class CancelAction extends TitledRunnable {

    private final MainActivity activity;

    CancelAction(MainActivity activity, String title) {
        super(title);
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
