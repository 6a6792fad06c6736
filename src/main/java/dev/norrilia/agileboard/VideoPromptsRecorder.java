/*
 * Foreground service that turns the consent result into a MediaProjection and mirrors the screen
 * through a virtual display into a MediaRecorder, which writes an H.264 MP4 in the app's files
 * folder. Each start records a new file and appends it to VideoPromptsState.files as a piece.
 * onDestroy finalizes that file and folds its time and the files' total size into the state. A
 * stop comes from stopService or from the projection's onStop, and state changes are made under
 * the VideoPromptsState.class lock.
 */
package dev.norrilia.agileboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;

/**
 * Records the screen into one new piece of the take while it runs. Started with the screen-capture
 * consent's result; stopped by stopService or the projection's own stop.
 */
public final class VideoPromptsRecorder extends Service {
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder recorder;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "recording", "Recording", NotificationManager.IMPORTANCE_LOW));
        // The service must already run as a media-projection foreground service when
        // getMediaProjection is called, so this step comes first.
        startForeground(1, new Notification.Builder(this, "recording")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Recording the screen").build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        projection = getSystemService(MediaProjectionManager.class).getMediaProjection(
                intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("data"));
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { stopSelf(); }
        }, null);
        DisplayMetrics screen = getResources().getDisplayMetrics();
        // A timestamped name gives each run its own file, so earlier pieces stay.
        File file = new File(getFilesDir(), "take-" + System.currentTimeMillis() + ".mp4");
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, output format, encoder and video settings,
        // output file, then prepare; setting the encoder before the format throws
        // IllegalStateException.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(screen.widthPixels, screen.heightPixels);
        recorder.setVideoFrameRate(30);
        recorder.setVideoEncodingBitRate(6_000_000);
        recorder.setOutputFile(file.getPath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            // display is still null here, so the onDestroy that stopSelf brings returns early and
            // the failed state stands.
            recorder.release();
            projection.stop();
            VideoPromptsState.set("failed", "Could not record: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        // Made after prepare because getSurface only gives the surface once the recorder is
        // prepared.
        display = projection.createVirtualDisplay("video-prompts", screen.widthPixels,
                screen.heightPixels, screen.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);
        recorder.start();
        synchronized (VideoPromptsState.class) {
            VideoPromptsState.files.add(file);
            // The live duration goes on from the take's earlier pieces.
            VideoPromptsState.startedAt = System.currentTimeMillis() - VideoPromptsState.durationMs;
            VideoPromptsState.set("recording", null);
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (display == null) return;
        recorder.stop();
        recorder.release();
        display.release();
        projection.stop();
        synchronized (VideoPromptsState.class) {
            // With a first piece of 1500 ms, startedAt was set to now minus 1500 when the second
            // began; after 500 ms more this gives 2000, the whole take.
            VideoPromptsState.durationMs = System.currentTimeMillis() - VideoPromptsState.startedAt;
            VideoPromptsState.bytes = VideoPromptsState.totalBytes();
            VideoPromptsState.set("recorded", null);
        }
    }
}
