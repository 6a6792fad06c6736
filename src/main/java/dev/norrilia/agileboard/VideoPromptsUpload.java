/*
 * Uploads the pieces of a finished take listed in VideoPromptsState to the board over HTTP, then
 * asks the board to assemble them, writing the outcome back into that shared state. start checks
 * the phase and the files under the state's class lock, then hands off to run on a new thread. run
 * slices each piece into fixed-size parts and sends each one through putPart, which retries
 * through request, and finally posts one assemble request. Progress, phase, error and session link
 * all go into VideoPromptsState, whose listener is posted on each change. An id and a piece count
 * stored there let a later attempt skip the part uploads.
 */
package dev.norrilia.agileboard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a finished recording to the board piece by piece, in parts of PART_BYTES, each
 * part retried up to three times, then asks the board to assemble it. Progress is parts
 * over parts. A resend after a failed assemble reuses the parts the board already holds.
 */
final class VideoPromptsUpload {
    private VideoPromptsUpload() {}

    /**
     * One mebibyte per part; it also sizes the single buffer that run reuses for every part.
     */
    static final int PART_BYTES = 1_048_576;

    /** Checks the take is still there, then uploads on a background thread. */
    static void start(String base, String authorization, String note) {
        // Locking the class object matches VideoPromptsState's static synchronized methods, so
        // this check and the phase switch cannot interleave with set or reset.
        synchronized (VideoPromptsState.class) {
            // Only a finished take or a failed send may start; a call while "uploading" returns
            // without doing anything.
            if (!"recorded".equals(VideoPromptsState.phase)
                    && !"failed".equals(VideoPromptsState.phase)) return;
            // every piece of the take must still be on disk
            boolean missing = VideoPromptsState.files.isEmpty();
            for (File f : VideoPromptsState.files) missing |= !f.exists();
            if (missing) { VideoPromptsState.set("failed", "The recording is gone; record again."); return; }
            VideoPromptsState.progress = 0;
            VideoPromptsState.set("uploading", null);
        }
        new Thread(() -> run(base, authorization, note), "video-prompts-upload").start();
    }

    private static void run(String base, String authorization, String note) {
        List<File> files = new ArrayList<>(VideoPromptsState.files);
        int total = 0;
        // Ceiling division: a 2,500,000-byte piece gives (2,500,000 + 1,048,575) / 1,048,576 = 3
        // parts, and an empty file gives 0.
        for (File f : files) total += (int) ((f.length() + PART_BYTES - 1) / PART_BYTES);
        try {
            JSONArray pieces = new JSONArray();

            // reuse the parts an earlier attempt at this take already sent rather than start over
            String uploadedId = VideoPromptsState.uploadedId;
            // Resuming also requires the same number of pieces as when the id was stored.
            boolean resuming = uploadedId != null
                    && VideoPromptsState.uploadedPieces == files.size();
            String id = resuming ? uploadedId : UUID.randomUUID().toString();
            int done = 0;
            byte[] buffer = new byte[PART_BYTES];
            for (int p = 0; p < files.size(); p++) {
                File file = files.get(p);
                long size = file.length();
                int parts = (int) ((size + PART_BYTES - 1) / PART_BYTES);
                if (!resuming) {
                    try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                        for (int n = 0; n < parts; n++) {
                            long from = (long) n * PART_BYTES;
                            int length = (int) Math.min(PART_BYTES, size - from);
                            source.seek(from);
                            source.readFully(buffer, 0, length);
                            putPart(base, authorization, id, p, n, buffer, length);
                            done++;
                            // Dividing by total + 1 keeps the bar short of 1 until the assemble
                            // answers; with 3 parts in all, progress after the last part is 3/4 =
                            // 0.75.
                            VideoPromptsState.progress = done / (double) (total + 1);
                            VideoPromptsState.changed();
                        }
                    }
                }
                // Part count and byte size go into the assemble request even when resuming,
                // recomputed from the files on disk.
                pieces.put(new JSONObject().put("parts", parts).put("bytes", size));
            }
            // This is stored only after every part went through, so a failure while sending parts
            // leaves the next attempt sending every part again under a new id.
            VideoPromptsState.uploadedId = id;
            VideoPromptsState.uploadedPieces = files.size();

            JSONObject assemble = new JSONObject()
                    .put("pieces", pieces)
                    .put("durationMs", VideoPromptsState.durationMs)
                    .put("note", note);
            Response r = request(base + "/api/video-prompts/" + id + "/send", "POST",
                    authorization, "application/json", assemble.toString().getBytes(StandardCharsets.UTF_8), -1);
            // A reply that is not JSON throws here and ends in the catch as "Could not send".
            JSONObject body = new JSONObject(r.body);
            String status = body.optString("status");
            // Both a 200 and the status "sent" are needed; otherwise the board's own error text is
            // shown if it sent one.
            if (r.code == 200 && "sent".equals(status)) {
                VideoPromptsState.sessionUrl = body.isNull("sessionUrl") ? null : body.optString("sessionUrl");
                VideoPromptsState.progress = 1;
                VideoPromptsState.set("sent", null);
            } else {
                VideoPromptsState.set("failed", body.optString("error", "The board answered " + r.code));
            }
        } catch (Exception e) {
            VideoPromptsState.set("failed", "Could not send: " + e.getMessage());
        }
    }

    private static void putPart(String base, String auth, String id, int piece, int part,
                                byte[] buffer, int length) throws IOException {
        IOException last = null;
        // Up to three tries, with waits of 1.5 s, 3 s and 4.5 s after each failed one, the last
        // wait included.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                Response r = request(base + "/api/video-prompts/" + id
                        + "/pieces/" + piece + "/parts/" + part, "PUT", auth,
                        "application/octet-stream", buffer, length);
                if (r.code == 200) return;
                // The 401 is thrown inside the try and caught below, where the prefix check
                // rethrows it at once instead of retrying.
                if (r.code == 401) throw new IOException("signed out of the board; open the board and sign in again");
                last = new IOException("piece " + (piece + 1) + " part " + part + " answered " + r.code);
            } catch (IOException e) {
                last = e;
                if (last.getMessage() != null && last.getMessage().startsWith("signed out")) throw last;
            }
            // Restores the interrupt flag, which makes later sleeps throw at once, so the
            // remaining retries go without waiting.
            try { Thread.sleep(1500L * (attempt + 1)); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt(); }
        }
        throw last;
    }

    private static final class Response {
        final int code;
        final String body;

        Response(int code, String body) { this.code = code; this.body = body; }
    }

    private static Response request(String url, String method, String auth, String type,
                                    byte[] body, int length) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            if (auth != null) c.setRequestProperty("Cookie", auth);
            // -1 means send the whole array; putPart passes the real length because the shared
            // buffer can hold old bytes past it.
            if (length < 0) length = body.length;
            c.setFixedLengthStreamingMode(length);
            try (OutputStream out = c.getOutputStream()) { out.write(body, 0, length); }
            int code = c.getResponseCode();
            // Codes of 400 and up read the error stream, which may be null.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream replied = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) {
                byte[] chunk = new byte[8192];
                for (int n; (n = i.read(chunk)) > 0; ) replied.write(chunk, 0, n);
            }
            String text = replied.toString("UTF-8");
            // An empty body becomes "{}", so run parses an empty object and falls back to "The
            // board answered" plus the code.
            return new Response(code, text.isEmpty() ? "{}" : text);
        } finally { c.disconnect(); }
    }
}
