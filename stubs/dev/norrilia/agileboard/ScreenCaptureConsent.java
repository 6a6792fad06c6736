package dev.norrilia.agileboard;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

/**
 * Stand-in for the system's screen-capture consent dialog, which Robolectric lacks: its granted
 * answer, carrying a projection token whose IMediaProjection does nothing.
 */
final class ScreenCaptureConsent {
    static Intent granted() {
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }
}
