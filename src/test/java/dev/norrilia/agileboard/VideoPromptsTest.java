/*
 * Robolectric tests of the state and the upload without the panel. Pieces are written straight to
 * temp files and sent to a local BoardStandIn server. The tests check the split into parts,
 * failures, resends and the JSON the guest reads.
 */
package dev.norrilia.agileboard;

import static dev.norrilia.agileboard.VideoPromptsState.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class VideoPromptsTest {
    private BoardStandIn board;

    @Before public void start() throws Exception {
        board = new BoardStandIn(0);
        reset();
    }

    @After public void stop() { board.stop(); }

    /** Adds a recorded piece of the given size to the take. */
    static byte[] piece(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Random bytes let the board's copy be compared byte for byte.
        new Random().nextBytes(bytes);
        File file = File.createTempFile("piece", ".mp4");
        Files.write(file.toPath(), bytes);
        files.add(file);
        phase = "recorded";
        return bytes;
    }

    /**
     * Waits while the phase is uploading; if start has already ended, the loop does not run.
     */
    private void send(String cookie) throws Exception {
        VideoPromptsUpload.start(board.base, cookie, "a note");
        while ("uploading".equals(phase)) Thread.sleep(10);
    }

    @Test public void sendsEachPieceInPartsAndTheBoardAssemblesThem() throws Exception {
        // The first piece is 100 bytes over one part, so it goes as two parts the board must join;
        // the second fits in one.
        byte[] first = piece(VideoPromptsUpload.PART_BYTES + 100), second = piece(100);
        send("session=1");
        assertEquals(1, progress, 0);
        assertEquals(board.base + "/video-prompts/" + uploadedId, sessionUrl);
        assertEquals(2, board.takes.get(uploadedId).size());
        assertArrayEquals(first, board.takes.get(uploadedId).get(0));
        assertArrayEquals(second, board.takes.get(uploadedId).get(1));
    }

    @Test public void failsWhenThePiecesAreGoneOrTheBoardIsSignedOut() throws Exception {
        piece(10);
        files.get(0).delete();
        // error is checked without waiting, so the missing file is found during start itself.
        VideoPromptsUpload.start(board.base, "session=1", "");
        assertEquals("The recording is gone; record again.", error);

        reset();
        piece(10);
        long began = System.currentTimeMillis();
        // Without a cookie the board answers 401; finishing within 1500 ms shows that answer is
        // not retried.
        send(null);
        assertTrue("not retried", System.currentTimeMillis() - began < 1500);
        assertEquals("Could not send: signed out of the board; open the board and sign in again", error);
    }

    @Test public void resendOnlyAssemblesThePartsTheBoardHolds() throws Exception {
        byte[] sent = piece(10);
        send("session=1");
        String id = uploadedId;
        // the piece changes on disk, so a part sent again would show on the board
        Files.write(files.get(0).toPath(), new byte[10]);
        phase = "failed";
        // After failed, the same id is used again, and the board still holding the old bytes shows
        // that no part was sent twice.
        send("session=1");
        assertEquals(board.base + "/video-prompts/" + id, sessionUrl);
        assertArrayEquals(sent, board.takes.get(id).get(0));

        uploadedId = "unknown";
        phase = "failed";
        send("session=1");
        // An id the board holds no parts for makes its assembly fail, and that message becomes
        // error.
        assertEquals("Piece 1 lacks part 0", error);
    }

    @Test public void jsonIsLiveWhileRecordingAndResetDeletesThePieces() throws Exception {
        piece(7);
        durationMs = 5;
        bytes = 3;
        JSONObject stored = new JSONObject(json(RuntimeEnvironment.getApplication(), false));
        assertEquals(5, stored.getLong("durationMs"));
        assertEquals(3, stored.getLong("bytes"));
        assertTrue(stored.isNull("error") && stored.isNull("sessionUrl"));

        startedAt = System.currentTimeMillis() - 60_000;
        phase = "recording";
        // While recording, durationMs counts from startedAt, at least 60,000 here, and bytes comes
        // from the 7-byte file on disk rather than the stored 3.
        JSONObject live = new JSONObject(json(RuntimeEnvironment.getApplication(), false));
        assertTrue(live.getLong("durationMs") >= 60_000);
        assertEquals(7, live.getLong("bytes"));

        File piece = files.get(0);
        reset();
        assertFalse(piece.exists());
    }
}
