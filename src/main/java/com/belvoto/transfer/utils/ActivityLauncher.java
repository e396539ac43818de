/*
 * Static helpers that build explicit intents for the app's screens and start them, each carrying
 * an integer "from" extra. Most launchers go through startActivityWithFrom, which adjusts the
 * flags for the kind of Context it is given. createImageReaderIntent only builds the intent and
 * leaves starting it to the caller.
 */
package com.belvoto.transfer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.transfer.ImageReaderActivity;
import com.belvoto.transfer.MainActivity;
import com.belvoto.transfer.WebShareTypeChooserActivity;
import com.belvoto.transfer.model.Picture;

import java.util.ArrayList;

final public class ActivityLauncher {
  public static void startMainActivity(Context ctx, int from) {
    Intent intent = new Intent(ctx, MainActivity.class);
    startActivityWithFrom(ctx, intent, from);
  }

  public static void startActivityWithFrom(Context ctx, Intent intent, int from) {
    // A non-Activity Context such as the application or a service has no task to launch into, so
    // Android requires FLAG_ACTIVITY_NEW_TASK there; an Activity context keeps the new screen in
    // its own task.
    if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("from", from);
    ctx.startActivity(intent);
  }

  public static void startWebShareTypeChooser(Context ctx, int from) {
    Intent intent = new Intent(ctx, WebShareTypeChooserActivity.class);
    startActivityWithFrom(ctx, intent, from);
  }

  public static void startFileExplorer(Context ctx) {
    Intent intent = new Intent(ctx, FileExplorerActivity.class);
    intent.putExtra("internal", true);
    // The file explorer always passes a fixed "from" value of 2.
    startActivityWithFrom(ctx, intent, 2);
  }

  /**
   * The picture list goes in as a serializable extra; index selects the picture shown first and
   * count is passed through unchanged.
   */
  public static Intent createImageReaderIntent(Context ctx, ArrayList<Picture> files,
                                               int index, int count) {
    Intent intent = new Intent(ctx, ImageReaderActivity.class);

    intent.putExtra("pics", files);
    intent.putExtra("default_index", index);
    intent.putExtra("support_send", true);
    intent.putExtra("count", count);

    return intent;
  }
}
