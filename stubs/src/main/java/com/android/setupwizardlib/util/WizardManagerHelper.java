// Stand-in for the setup wizard library's WizardManagerHelper (getNextIntent only), written from
// this project's caller for builds and tests: not the library's code.
package com.android.setupwizardlib.util;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WizardManagerHelper {
    private static final String ACTION_NEXT = "com.android.wizard.NEXT";
    private static final String EXTRA_RESULT_CODE = "com.android.setupwizard.ResultCode";
    private static final List<String> WIZARD_EXTRAS = Arrays.asList(
            "wizardBundle", "firstRun", "scriptUri", "actionId", "theme", "useImmersiveMode");

    /** The intent asking the setup wizard for its next step, with the wizard's extras and resultCode. */
    public static Intent getNextIntent(Intent originalIntent, int resultCode) {
        Intent intent = new Intent(ACTION_NEXT);
        Bundle extras = originalIntent.getExtras();
        if (extras != null) {
            for (String key : new ArrayList<>(extras.keySet())) {
                if (!WIZARD_EXTRAS.contains(key)) {
                    extras.remove(key);
                }
            }
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        return intent;
    }
}
