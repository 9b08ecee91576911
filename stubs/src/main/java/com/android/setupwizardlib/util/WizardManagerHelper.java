// Stand-in for the setup wizard library's WizardManagerHelper (getNextIntent only), written from
// this project's caller for builds and tests: not the library's code.
package com.android.setupwizardlib.util;

import android.content.Intent;
import android.os.Bundle;

public class WizardManagerHelper {
    private static final String ACTION_NEXT = "com.android.wizard.NEXT";
    private static final String EXTRA_RESULT_CODE = "com.android.setupwizard.ResultCode";

    /** The intent asking the setup wizard for its next step, with the original intent's extras and resultCode. */
    public static Intent getNextIntent(Intent originalIntent, int resultCode) {
        Intent intent = new Intent(ACTION_NEXT);
        Bundle extras = originalIntent.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        return intent;
    }
}
