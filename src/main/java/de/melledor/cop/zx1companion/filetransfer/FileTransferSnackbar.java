/*
 * Shows transfer progress and results in one indefinite Snackbar on a given view. If the current
 * bar is shown, its text, action and icon are updated; otherwise a new bar is made. progressActive
 * and dismissedByUser record a swipe on the progress bar, after which showProgress does nothing
 * until showResult or dismiss clears the flags. The dismiss callback clears the snackbar field
 * only when its own bar is the current one.
 */
package de.melledor.cop.zx1companion.filetransfer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import de.melledor.cop.zx1companion.R;

import app.core.Logger;

import upload.TransferProgress;

public class FileTransferSnackbar {
   private final View view;
   private Snackbar snackbar;
   /**
    * True from showProgress until showResult or dismiss; a swipe counts as the user's dismissal
    * only while it is set.
    */
   private boolean progressActive;
   private boolean dismissedByUser;
   /**
    * The icon on the current bar, so an unchanged icon is not set again and a running animation is
    * not restarted.
    */
   private int iconResId;

   public FileTransferSnackbar(View view) {
      this.view = view;
   }

   private Context getContext() {
      return this.view.getContext();
   }

   private TextView findTextView(Snackbar bar) {
      View textView = bar.getView().findViewById(R.id.snackbar_text);
      // Null when the bar's layout has no TextView with that id; applyIcon then does nothing.
      return textView instanceof TextView ? (TextView)textView : null;
   }

   private void applyIcon(Snackbar bar, int icon) {
      TextView textView = findTextView(bar);
      if (textView != null) {
         try {

            // The icon goes to the left of the text; an Animatable drawable moves only after start
            // is called below.
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            textView.setCompoundDrawablePadding(this.getContext()
                    .getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
            Drawable[] drawables = textView.getCompoundDrawables();

            for (Drawable drawable : drawables) {
               if (drawable instanceof Animatable) {
                  ((Animatable)drawable).start();
               }
            }


         } catch (Resources.NotFoundException | ClassCastException e) {
            Logger.warn("FileTransferSnackbar", "Failed to set icon for snackbar", e);
            // A missing resource or a wrong resource type leaves the text without an icon instead
            // of failing.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
         }
      }

   }



   private void showSnackbar(int icon, CharSequence text, CharSequence actionText, View.OnClickListener listener) {
      Snackbar current;
      // The current bar is reused only while it is shown; after a dismissal a new bar is created.
      if (this.snackbar != null && this.snackbar.isShown()) {
         current = this.snackbar;
         current.setText(text);
         if (icon != this.iconResId) {
            applyIcon(this.snackbar, icon);
         }
         this.iconResId = icon;
         this.snackbar.setAction(actionText, listener);
      } else {

           // LENGTH_INDEFINITE keeps the bar until code or a swipe dismisses it.
           Snackbar created = Snackbar.make(this.view, text, Snackbar.LENGTH_INDEFINITE);
           current = created.setAction(actionText, listener);
           this.snackbar = current;
           BaseTransientBottomBar.BaseCallback snackbarCallback = new BaseTransientBottomBar.BaseCallback() {
             void handleDismissed(Snackbar bar, int event) {
                 if (FileTransferSnackbar.this.progressActive && event == DISMISS_EVENT_SWIPE) {
                   FileTransferSnackbar.this.dismissedByUser = true;
                 }
                 // A bar dismissed after a newer one was shown leaves the newer one in place
                 if (FileTransferSnackbar.this.snackbar == bar)
                    FileTransferSnackbar.this.snackbar = null;
             }

              @Override
              public void onDismissed(Object transientBottomBar, int event) {
                 this.handleDismissed((Snackbar) transientBottomBar, event);
              }

              void handleShown(Snackbar bar) {
             }

              @Override
              public void onShown(Object transientBottomBar) {
                 this.handleShown((Snackbar) transientBottomBar);
              }
           } ;

           snackbar.addCallback(snackbarCallback);
           // The icon is applied before show, so the bar appears with it.
           applyIcon(this.snackbar, icon);
           this.iconResId = icon;
           this.snackbar.show();

      }

   }

   public void dismiss() {
      // Resetting both flags lets the next showProgress display again.
      this.progressActive = false;
      this.dismissedByUser = false;
      if (this.snackbar != null) {
         this.snackbar.dismiss();
         this.snackbar = null;
      }

   }

   public void showResult(TransferProgress progress, View.OnClickListener listener) {
      // Resetting the flags means a result appears even after the progress bar was swiped away.
      this.progressActive = false;
      this.dismissedByUser = false;

      int icon;
      // For example, 4 transferred and 1 failed give the warning icon, while 5 transferred and 0
      // failed give the checkmark.
      if (progress.failed > 0) {
         icon = R.drawable.c_icon_snackbar_warning;
      } else {
         icon = R.drawable.c_icon_snackbar_checkmark;
      }

      this.showSnackbar(icon, FileTransferStrings.getResultText(this.getContext(), progress),
              FileTransferStrings.getViewFilesLabel(this.getContext(), progress), listener);

   }

   public void showProgress(TransferProgress progress, View.OnClickListener listener) {
      if (this.dismissedByUser) {
         // The user swiped this run's progress away, so updates stay hidden until showResult or
         // dismiss.
         Logger.debug("FileTransferSnackbar", "Skip displaying progress (earlier one was swiped to dismiss)");
      } else {
         this.progressActive = true;
         int icon = R.drawable.c_icon_snackbar_progress_anim;
         CharSequence text = FileTransferStrings.getProgressText(this.getContext(), progress);
         String actionText = this.getContext().getString(R.string.cancel_btn);
         this.showSnackbar(icon, text, actionText, listener);
      }

   }
}
