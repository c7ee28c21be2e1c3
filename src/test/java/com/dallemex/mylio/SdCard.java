package com.dallemex.mylio;

import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with an SD card, which Robolectric has no notion of: the app's external files folders
 * are the primary one and one on the card, whose volume the storage manager lists by its uuid.
 */
@Implements(className = "android.app.ContextImpl")
public class SdCard extends ShadowContextImpl {
    static final String kUuid = "1A2B-3C4D";

    static File root() {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("storage-" + kUuid).toFile();
    }

    /** Lists the card's volume; call it once the application exists. */
    static void mount() {
        StorageManager storage = Host.app().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(
                "public:8,1", root(), "SD card", UserHandle.of(0), "mounted").setFsUuid(kUuid).build());
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File card = new File(root(), "Android/data/" + Host.app().getPackageName());
        card.mkdirs();
        return new File[]{getExternalFilesDir(type), card};
    }
}
