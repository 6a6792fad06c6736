/*
 * Helpers that act as the user, the consent dialog and the system on a Robolectric panel, plus
 * run(), which prints a whole session: two recordings, a send with a note, a Pen tap and a
 * discard. tap idles the main looper before reading the panel text. record and stop build or
 * destroy the recorder service only from what the activity asked Robolectric for.
 */
package dev.norrilia.agileboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The start: opens the panel on the board's stand-in, signed in, and taps its views as a user
 * would, playing the consent dialog and the system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEncoder.class)
public class VideoPromptsExample {
    static Activity open(BoardStandIn board) {
        // The cookie is set before the panel opens, so Send finds a session for the board; the
        // Intent's data becomes the origin.
        CookieManager.getInstance().setCookie(board.base, "session=example");
        return Robolectric.buildActivity(VideoPromptsActivity.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse(board.base))).setup().get();
    }

    /** The view showing the label or hint; with null, the panel's text. */
    static TextView view(Activity panel, String label) {
        // The content view's first child is the LinearLayout the activity set.
        ViewGroup views = (ViewGroup) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
        // There is no upper bound: a label that no view has reaches the WebView, and its cast to
        // TextView throws ClassCastException.
        for (int i = 0; ; i++) {
            TextView v = (TextView) views.getChildAt(i);
            if (label == null || label.contentEquals(v.getText()) || label.equals(String.valueOf(v.getHint()))) return v;
        }
    }

    /** Taps the view, if named; gives what the panel then shows. */
    static String tap(Activity panel, String label) {
        if (label != null) view(panel, label).performClick();
        // Runs whatever the click queued on the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return view(panel, null).getText().toString();
    }

    /** Taps Record, grants the capture, starts the recorder as the system does. */
    static ServiceController<VideoPromptsRecorder> record(Activity panel) {
        view(panel, "Record").performClick();
        var shadow = shadowOf(panel);
        // Robolectric records startActivityForResult instead of showing a dialog; receiveResult
        // hands onActivityResult the granted answer.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                ScreenCaptureConsent.granted());
        // startForegroundService is only recorded, so the service is built from that Intent and
        // startCommand runs onStartCommand.
        return Robolectric.buildService(VideoPromptsRecorder.class,
                shadowOf(panel.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Taps Stop; the system stops the recorder if asked. */
    static String stop(Activity panel, ServiceController<VideoPromptsRecorder> recorder) {
        view(panel, "Stop").performClick();
        // stopService is only recorded too; destroy then runs onDestroy, as the system would.
        if (shadowOf(panel.getApplication()).getNextStoppedService() != null) recorder.destroy();
        return tap(panel, null);
    }

    @Test public void run() throws Exception {
        BoardStandIn board = new BoardStandIn(0);
        Activity panel = open(board);
        System.out.println("Open " + board.base + ": " + tap(panel, null));
        // At 6 Mbit/s the shadow gives pieces of about 1,125,000 and 375,000 bytes, the two sizes
        // printed below.
        for (long ms : new long[] {1500, 500}) {
            var recorder = record(panel);
            System.out.println("Record: " + tap(panel, null));
            Thread.sleep(ms);
            System.out.println("The guest reads: " + ((VideoPromptsActivity) panel).json());
            System.out.println("Stop: " + stop(panel, recorder));
        }
        view(panel, "Note").setText("Sprint review");
        view(panel, "Send").performClick();
        while ("uploading".equals(VideoPromptsState.phase)) Thread.sleep(10);
        System.out.println("Send: " + tap(panel, null));
        board.takes.forEach((id, take) -> System.out.println("The board assembled " + id + " with the note \""
                + board.notes.get(id) + "\": pieces of " + take.get(0).length + " and " + take.get(1).length + " bytes"));
        System.out.println("Pen: " + tap(panel, "Pen"));
        System.out.println("Discard: " + tap(panel, "Discard"));
        board.stop();
    }
}
