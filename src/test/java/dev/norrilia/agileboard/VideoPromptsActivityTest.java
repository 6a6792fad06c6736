/*
 * Robolectric tests that drive the panel through VideoPromptsExample's helpers against a local
 * BoardStandIn server, with the encoder shadow writing the recorded files.
 */
package dev.norrilia.agileboard;

import static dev.norrilia.agileboard.VideoPromptsExample.*;
import static dev.norrilia.agileboard.VideoPromptsState.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEncoder.class)
public class VideoPromptsActivityTest {
    private BoardStandIn board;
    private Activity panel;

    @Before public void start() throws Exception {
        // The state is static, so it is cleared of whatever earlier tests left.
        reset();
        board = new BoardStandIn(0);
        panel = open(board);
    }

    @After public void close() { board.stop(); }

    @Test public void eachRecordingAddsAPieceOfTheTake() throws Exception {
        for (int i = 0; i < 2; i++) {
            var recorder = record(panel);
            assertTrue(tap(panel, null).contains("\"phase\":\"recording\""));
            // Each piece lasts at least 100 ms, so two pieces give a durationMs of at least 200.
            Thread.sleep(100);
            assertTrue(stop(panel, recorder).contains("\"phase\":\"recorded\""));
        }
        assertEquals(2, files.size());
        assertTrue(durationMs >= 200);
        // The shadow writes the bit rate / 8 bytes a second, which is about 75,000 bytes for a 100
        // ms piece at 6 Mbit/s.
        assertTrue(bytes > 0 && bytes == totalBytes());
    }

    @Test public void theControlsDriveTheStateAndThePanelShowsEachChange() throws Exception {
        assertTrue(tap(panel, "Pen").contains("\"pen\":false"));
        assertFalse(pen);
        assertTrue(tap(panel, "Pen").contains("\"pen\":true"));

        // A 10-byte piece with phase recorded gives Send something to upload without recording.
        VideoPromptsTest.piece(10);
        view(panel, "Note").setText("a note");
        view(panel, "Send").performClick();
        while ("uploading".equals(phase)) Thread.sleep(10);
        assertTrue(tap(panel, null).contains("\"phase\":\"sent\""));
        assertEquals("a note", board.notes.get(uploadedId));

        assertTrue(tap(panel, "Discard").contains("\"phase\":\"idle\""));
        assertTrue(files.isEmpty());
    }
}
