/*
 * Receives each captured bitmap; SnapshotManager implements it to detect screen changes.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

public interface SnapshotListener {
    void onBitmapCaptured(Bitmap bitmap);
}
