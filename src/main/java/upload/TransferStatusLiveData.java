/*
 * Observable transfer state driven by local broadcasts with the
 * "FileTransferService.action.STATE_CHANGED" action. While it has active observers it holds a
 * receiver registration, applies the intent returned on registration, and turns each intent into
 * an UploadState. Completion is derived from the prior value, so the order of intents matters.
 */
package upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import java.util.Objects;

import app.core.LocalBroadcastHelper;

public class TransferStatusLiveData extends LiveData<UploadState> {

  private final LocalBroadcastHelper broadcastManager;

  private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("FileTransferService.action.STATE_CHANGED".equals(action)) {
        dispatchStateChange(TransferStatusLiveData.this, intent);
      }
    }
  };


  public TransferStatusLiveData(Context context) {
    super(new UploadState(TransferState.IDLE));

    broadcastManager = LocalBroadcastHelper.getInstance(context);
  }

  static void dispatchStateChange(TransferStatusLiveData liveData, Intent intent) {
    liveData.handleStateIntent(intent);
  }

  private void handleStateIntent(Intent intent) {
    UploadState state;
    // Checks run in order: a missing storage permission wins over an ongoing flag, and anything
    // else is a finished or idle state.
    if (intent.getBooleanExtra(".extra.STORAGE_PERMISSION_MISSING", false)) {
      state = new UploadState(TransferState.ERROR, TransferError.STORAGE_PERMISSION_MISSING);
    } else if (intent.getBooleanExtra(".extra.TRANSFER_ONGOING", false)) {
      // An ongoing intent must carry the progress extra; without it requireNonNull throws.
      TransferProgress transferProgress = Objects.requireNonNull(intent.getParcelableExtra(".extra.TRANSFER_PROGRESS"));
      state = new UploadState(TransferState.ONGOING, TransferError.NONE, transferProgress);
    } else {
      TransferProgress transferProgress = intent.getParcelableExtra(".extra.TRANSFER_LAST_RESULT");
      UploadState currentState = getValue();
      // COMPLETED only follows ONGOING: ONGOING then a final intent with a last result gives
      // COMPLETED, but the same final intent again gives IDLE.
      if (null != currentState && TransferState.ONGOING.equals(currentState.state) && null != transferProgress) {
        state = new UploadState(TransferState.COMPLETED, TransferError.NONE, transferProgress);
      } else {
        state = new UploadState(TransferState.IDLE);
      }
    }

    setValue(state);
  }

  private Intent registerReceiver(String action) {
    return broadcastManager.registerAndGetSticky(stateReceiver, action);
  }

  private void unregisterReceiver() {
    broadcastManager.unregister(stateReceiver);
  }

  @Override
  protected void onActive() {
    super.onActive();

    Intent fileTransferStatusIntent = registerReceiver("FileTransferService.action.STATE_CHANGED");
    // With no returned intent the value resets to IDLE, dropping any state from a previous active
    // period.
    if (null != fileTransferStatusIntent) {
      handleStateIntent(fileTransferStatusIntent);
    } else {
      setValue(new UploadState(TransferState.IDLE));
    }
  }

  @Override
  protected void onInactive() {
    // Unregistered so no intents arrive while no one observes.
    unregisterReceiver();

    super.onInactive();
  }

  @Override
  public UploadState getValue() {
    return super.getValue();
  }

}
