/*
 * All the work happens in onCreate. The layout is set, the intent's address fills both the text
 * and the video, and the Continue button ends the screen with a result.
 */
package com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.mtbwahr.mtbtankapp.R;

/**
 * Plays the LNG instruction video given in the extra "video_url" and shows its address; Continue returns to the
 * caller.
 */
public class InstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        VideoView video = findViewById(R.id.instructions_video);
        String videoUrl = getIntent().getStringExtra("video_url");
        ((TextView) findViewById(R.id.instructions_video_url)).setText(videoUrl);
        // Without the extra, the video stays idle and the text view is still set, showing nothing.
        if (videoUrl != null) {
            video.setVideoURI(Uri.parse(videoUrl));
            video.start();
        }

        findViewById(R.id.instructions_continue_button).setOnClickListener(v -> {
            // The result is set before finish so the caller receives RESULT_OK. Leaving with Back
            // gives the default RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        });
    }
}
