package dev.norrilia.agileboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Everything the APK's Video-Prompts panel shows: the recording's phase, its counters
 * for the guest's meters, and the session link once the board has the call. State is
 * static because background threads write it and any page may read it.
 */
final class VideoPromptsState {
    /**
     * Static only; every field is shared between background threads and the pages that read it.
     */
    private VideoPromptsState() {}

    /** On by default; switched off from the panel. */
    static boolean pen = true;

    /** idle → recording → recorded → uploading → sent | failed */
    static String phase = "idle";
    static long startedAt;
    static long durationMs;
    static long bytes;
    static double progress;
    static String error;
    static String sessionUrl;
    /** The pieces of the take on disk. */
    static List<File> files = new ArrayList<>();

    static String origin;
    static String uploadedId;
    static int uploadedPieces;

    /** Posted to the main thread on every state change. */
    static Runnable listener;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Phase and error change together under the class lock, so a reader never sees one without the
     * other.
     */
    static synchronized void set(String p, String e) { phase = p; error = e; changed(); }

    /** Also used for a progress tick of the upload. */
    static void changed() {
        // The listener is read once, so a listener cleared at the same moment cannot be posted as
        // null.
        Runnable l = listener;
        if (l != null) MAIN.post(l);
    }

    static synchronized void reset() {
        // Deletes the take's pieces on disk. The list is then replaced rather than cleared, so a
        // copy already taken is not changed under its reader.
        for (File f : files) f.delete();
        files = new ArrayList<>();
        phase = "idle"; durationMs = 0; bytes = 0; progress = 0; error = null;
        sessionUrl = null; uploadedId = null; uploadedPieces = 0;
        changed();
    }

    /** The system's show-touches flag, read when asked. Null where it cannot be read. */
    static Boolean showTaps(Context c) {
        try {
            // An unset flag reads as 0, so it counts as off. A failed read gives null, which the
            // document sends as JSON null.
            return Settings.System.getInt(c.getContentResolver(),
                    "show_touches", 0) == 1;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static synchronized long totalBytes() {
        long n = 0;
        for (File f : files) n += f.length();
        return n;
    }

    /** One document of the whole state, which the panel and its guest render from. */
    static synchronized String json(Context c, boolean overlay) {
        try {
            JSONObject o = new JSONObject();
            o.put("phase", phase);
            // While recording, duration and size are computed live. Otherwise the stored values
            // are used.
            o.put("durationMs", "recording".equals(phase)
                    ? System.currentTimeMillis() - startedAt : durationMs);
            o.put("bytes", "recording".equals(phase) ? totalBytes() : bytes);
            o.put("pieces", files.size());
            o.put("progress", progress);
            o.put("error", error == null ? JSONObject.NULL : error);
            o.put("pen", pen);
            Boolean taps = showTaps(c);
            o.put("showTaps", taps == null ? JSONObject.NULL : taps);
            o.put("overlay", overlay);
            o.put("sessionUrl", sessionUrl == null ? JSONObject.NULL : sessionUrl);
            return o.toString();
        } catch (Exception e) {
            // Any failure still yields a parseable document, so the panel always has something to
            // render.
            return "{\"phase\":\"idle\"}";
        }
    }
}
