/*
 * Launches ExitActivity in a fresh task, either directly or through a PendingIntent. The activity
 * finishes as soon as it is created, so it displays nothing.
 */
package com.galsario.streamer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pending.PendingIntentCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExitActivity extends AppCompatActivity {

    private final static Logger LOG = LoggerFactory.getLogger("ST-SRS");

  public static void startExitActivity(Context context, boolean usePendingIntent) {
    LOG.trace("");
    final Intent intent = new Intent(context, ExitActivity.class);
    // With NEW_TASK, CLEAR_TASK clears any existing task this activity would join before starting
    // it. The other two flags keep it out of recents and skip the transition animation.
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        | Intent.FLAG_ACTIVITY_NO_ANIMATION
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    if (!usePendingIntent) {
      context.startActivity(intent);
    } else {
      final PendingIntent pendingIntent = PendingIntentCompat.getActivity(context, 0, intent);

      try {
        pendingIntent.send();
      } catch (PendingIntent.CanceledException e) {
        LOG.warn("Failed to start activity - {}", e.getMessage());
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LOG.trace("");
    // Calling finish() right after super.onCreate ends the activity before any layout is set.
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LOG.trace("");
  }
}
