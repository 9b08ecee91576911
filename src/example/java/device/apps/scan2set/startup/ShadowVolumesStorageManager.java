package device.apps.scan2set.startup;

import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.Collections;
import java.util.List;

/**
 * The host's part, for the start and the tests: plays the storage volumes. Under Robolectric
 * StorageManager.getVolumes() asks a hidden service that answers null; this reports one mounted
 * volume instead.
 */
@Implements(StorageManager.class)
public class ShadowVolumesStorageManager extends ShadowStorageManager {
    /** Mount path of the volume: the emulated storage unless a test names a folder. */
    public static String sPath = "/storage/emulated";

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        VolumeInfo volume = new VolumeInfo("t5", VolumeInfo.TYPE_PUBLIC, null, null);
        volume.path = sPath;
        return Collections.singletonList(volume);
    }
}
