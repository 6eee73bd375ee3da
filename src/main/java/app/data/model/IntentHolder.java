/*
 * Wraps one Intent fixed at construction and exposed only through getIntent, with no setter.
 */
package app.data.model;

import android.content.Intent;

public class IntentHolder {

    private Intent intent;

    public IntentHolder(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

}
