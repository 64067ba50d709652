/*
 * Builds a Snackbar on the given view with a short or long duration and recolors its background
 * and action text from app color resources; the caller must still call show.
 */
package jp.melvalia.speaker.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.onkyo.pioneer.notificationapp.R;

public final class SnackbarUtil {
  public static Snackbar makeSnackbar(
      @NonNull Context context,
      @NonNull View view,
      @NonNull String text,
      boolean longDuration) {
    Snackbar snackBar = Snackbar.make(view, text, (longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT));
    View snackView = snackBar.getView();

    // Colors are resolved through ContextCompat against the passed context, not the view's.
    snackView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.snackBar));
    snackBar.setActionTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text));

    return snackBar;
  }
}
