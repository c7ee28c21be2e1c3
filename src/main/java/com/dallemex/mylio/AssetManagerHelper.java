package com.dallemex.mylio;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for extracting assets from the application package to a location on disk.
 * Once this has been instantiated, it can be used to unpack individual assets or directories.
 */
public class AssetManagerHelper {
    private static final String kTag = "AssetManagerHelper";

    private final AssetManager mAssetManager;

    public AssetManagerHelper(final Application application) {
        mAssetManager = application.getAssets();
    }

    /**
     * Unpack the specified asset from the package to disk.
     *
     * @param assetName      The asset/directory to extract
     * @param targetDir      The directory into which to extract it
     */
    public void unpackAsset(final String assetName, final File targetDir) {
        // The output path equals the asset path, so "fonts/a.ttf" is written to
        // targetDir/fonts/a.ttf.
        unpackAsset(assetName, targetDir, assetName);
    }

    // Depth-first: assets with children are recursed into, leaf assets are written to disk.
    public void unpackAsset(final String assetName, final File targetDir, final String assetRootName) {
        try {
            // list returns no children both for a file and for a missing path. Either case goes to
            // unpackAssetFile, where a missing asset fails in open and is logged.
            final String[] children = mAssetManager.list(assetName);
            if (children != null && children.length > 0) {
                for (final String child: children) {
                    // The asset path and the output path grow in step. For example, asset "a" with
                    // root "b" writes child "a/x" to "b/x".
                    final String childAssetName = assetName.concat("/").concat(child);
                    final String childRootFileName = assetRootName.concat("/").concat(child);
                    unpackAsset(childAssetName, targetDir, childRootFileName);
                }
            } else {
                unpackAssetFile(assetName, targetDir, assetRootName);
            }
        } catch (final IOException e) {
            // Errors are logged, not thrown. A failure to list one directory skips only that
            // subtree.
            Log.e(kTag, String.format("Error unpacking asset %s to %s: %s", assetName, targetDir, e));
        }
    }

    private void unpackAssetFile(final String assetName, final File targetDir, final String assetRootName) {

        final File file = new File(targetDir, assetRootName);

        // Extract the asset to disk so it can be read directly. The asset is opened
        // before anything on disk is touched, so a missing asset leaves an existing file in place.
        // Both streams are closed on every path, errors included.
        try (final InputStream in = mAssetManager.open(assetName)) {

            // An existing file implies its parent exists, so directories are created only when the
            // file is absent.
            if (file.exists()) {
                file.delete();
            } else {
                final File parentDir = file.getParentFile();
                if (parentDir != null) {
                    parentDir.mkdirs();
                }
            }

            try (final OutputStream out = new FileOutputStream(file)) {
                copyFile(in, out);
                out.flush();
            }

            Log.i(kTag, String.format("Success unpacking asset %s to %s", assetName, file));
        } catch (final IOException e) {
            Log.e(kTag, String.format("Error unpacking asset %s to %s: %s", assetName, file, e));
        }
    }

    private void copyFile(final InputStream in, final OutputStream out)
            throws IOException {
        // 1 KB chunks. read returns -1 only at end of stream.
        final byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
