/*
 * Every activity built on this class is locked to portrait unless the device's major number from
 * Information is 0x1B; a RemoteException from that query is only printed, and the orientation is
 * left as it was.
 */
package device.apps.scan2set;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import device.sdk.Information;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configOrientation();
    }

    private void configOrientation() {
        try {
            if (Information.getInstance().getMajorNumber() != 0x1B) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
