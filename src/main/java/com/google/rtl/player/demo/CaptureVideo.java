package com.google.rtl.player.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.rtl.player.demo.rtlapp.TimedLyrics;
import com.google.rtl.player.demo.rtlapp.VideoRecorder;

import java.util.Timer;
import java.util.TimerTask;

public class CaptureVideo extends Activity {

  private VideoRecorder videoRecorder;
  private Button stop;
  private TextView lyricsLabel;
  private int elapsedTime;
  // Runs both timed tasks below; it is cancelled when the screen is destroyed.
  private Timer timer = new Timer();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.capture_video);

    this.videoRecorder = findViewById(R.id.videoView);

    this.lyricsLabel = findViewById(R.id.karaokeLabel);

    this.stop = findViewById(R.id.stop);
    this.stop.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        videoRecorder.stopCapturingVideo();
        setResult(RESULT_OK);
        finish();
      }
    });

    // Ends recording after 35 seconds even if the stop button was never pressed; finishing twice
    // is possible if both fire.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        videoRecorder.stopCapturingVideo();
        setResult(RESULT_OK);
        finish();
      }
      // 35 seconds = 35000 milliseconds
    }, 35000);

    // Advances a counter every 10 ms after 100 ms, so elapsedTime counts hundredths of a second
    // used as the key into the lyrics map of song2, whose keys are in hundredths.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        String lyrics = TimedLyrics.song2.get(elapsedTime);
        updateLyricsLabel(lyrics);
        elapsedTime += 1;
      }
      // delay of 100 msec and then schedule at 10 msec interval
    }, 100, 10);
  }

  private void updateLyricsLabel(String lyrics) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Shows the line read at the tick, as the counter may have moved on since.
        if (lyrics != null)
          lyricsLabel.setText(lyrics);
      }
    });
  }

  @Override
  protected void onDestroy() {
    timer.cancel();
    super.onDestroy();
  }
}
