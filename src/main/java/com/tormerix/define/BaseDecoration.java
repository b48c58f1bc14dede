package com.tormerix.define;

import android.content.Intent;

/**
 * Base of the Input and Output holders: each keeps its values as extras of one Intent.
 */
public class BaseDecoration {
    protected Intent intent;

    public BaseDecoration(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
