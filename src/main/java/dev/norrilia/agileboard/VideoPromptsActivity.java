/*
 * Builds a panel of a status text and controls above a WebView that loads the board address from
 * the launch Intent and may call json() as videoPrompts. Controls write the static
 * VideoPromptsState or start the recorder or an upload. render, set as the state's listener only
 * between onResume and onPause, redraws the text and the Pen box from that state.
 */
package dev.norrilia.agileboard;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Video-Prompts panel, and under it the board, its guest, which reads the same state document.
 * The board's address is the launch Intent's data.
 */
public final class VideoPromptsActivity extends Activity {
    private final Runnable render = this::render;
    private TextView panel;
    private EditText note;
    private CheckBox pen;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // origin is static, so a launch without data keeps the address from an earlier launch in
        // the same process.
        if (getIntent().getData() != null) VideoPromptsState.origin = getIntent().getDataString();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        panel = new TextView(this);
        root.addView(panel);
        root.addView(button("Record", v -> record()));
        root.addView(button("Stop", v -> stopService(new Intent(this, VideoPromptsRecorder.class))));
        note = new EditText(this);
        note.setHint("Note");
        root.addView(note);
        // The cookies and the note are read at each tap; getCookie gives null when the origin has
        // no stored cookie.
        root.addView(button("Send", v -> VideoPromptsUpload.start(VideoPromptsState.origin,
                CookieManager.getInstance().getCookie(VideoPromptsState.origin),
                note.getText().toString())));
        root.addView(button("Discard", v -> VideoPromptsState.reset()));
        pen = new CheckBox(this);
        pen.setText("Pen");
        // render sets the box back from VideoPromptsState.pen, so the state holds the value, not
        // the view.
        pen.setOnClickListener(v -> { VideoPromptsState.pen = pen.isChecked(); VideoPromptsState.changed(); });
        root.addView(pen);
        WebView board = new WebView(this);
        board.getSettings().setJavaScriptEnabled(true);
        board.addJavascriptInterface(this, "videoPrompts");
        if (VideoPromptsState.origin != null) board.loadUrl(VideoPromptsState.origin);
        // Height 0 with weight 1 makes the board take all the height the controls above leave.
        root.addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(click);
        return b;
    }

    /** What the guest reads. */
    @JavascriptInterface public String json() {
        return VideoPromptsState.json(this, Settings.canDrawOverlays(this));
    }

    private void render() {
        panel.setText(json());
        pen.setChecked(VideoPromptsState.pen);
    }

    private void record() {
        String phase = VideoPromptsState.phase;
        // Ignored unless the phase is idle, recorded or failed, so a tap while recording or
        // uploading starts nothing; after recorded, a new piece joins the take.
        if (!"idle".equals(phase) && !"recorded".equals(phase) && !"failed".equals(phase)) return;
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The request code is not checked, and a cancelled consent leaves the state as it was.
        if (result == RESULT_OK) startForegroundService(new Intent(this,
                VideoPromptsRecorder.class).putExtra("resultCode", result).putExtra("data", data));
    }

    @Override protected void onResume() {
        super.onResume();
        VideoPromptsState.listener = render;
        // Draws at once, since the state may have changed while no listener was set.
        render();
    }

    @Override protected void onPause() {
        VideoPromptsState.listener = null;
        super.onPause();
    }
}
