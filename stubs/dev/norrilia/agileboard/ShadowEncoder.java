package dev.norrilia.agileboard;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's encoder, which Robolectric lacks: a MediaRecorder shadow that on stop
 * writes to the output file as many bytes as the video bit rate gives for the time recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowEncoder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation protected void stop() {
        super.stop();
        try {
            // A real MediaRecorder writes encoded MP4 frames here; this writes only zero bytes,
            // bitRate/8 per second.
            Files.write(Path.of(getOutputPath()),
                    new byte[(int) (getVideoEncodingBitRate() / 8L * (System.currentTimeMillis() - startedAt) / 1000)]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
