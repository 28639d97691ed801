/*
 * Shows a message overlay, inflated from view_error_dialog, inside a caller-supplied ViewGroup and
 * removes it after a duration read from resources. The public show methods differ only in
 * background image, text and whether a handler is passed. A static flag lets only one overlay
 * exist at a time, and calls made while one is visible return without showing anything. The
 * AsyncTask's background step only sleeps; the view is added in onPreExecute and removed in
 * onPostExecute or onCancelled, so show calls belong on the main thread.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class ErrorDialogUtil {
	
	/**
	 * Set before the overlay is added and cleared only when it is removed, by either normal
	 * completion or cancellation.
	 */
	static boolean isDisplayingErrorDialog = false;

	/**
	 * Holds only the most recently started task, which cancel() stops.
	 */
	static AsyncTask<Void, Void, Void> dialogAutoCloser;
	
	public static abstract class ErrorDialogHandler {
		public abstract void onErrorDialogShown(View errorDialogView);
		public abstract void onErrorDialogHidden(View errorDialogView);
	}
	
	public static void showError(Context context, String dialogString, ViewGroup parent, ErrorDialogHandler handler) {
		showErrorDialogImpl(context, R.drawable.error1, dialogString, parent, handler);
	}
		
	public static void showInternetConnectionError(Context context, ViewGroup parent, ErrorDialogHandler handler) {
		showErrorDialogImpl(context, R.drawable.error2, context.getString(R.string.str24_1), parent, handler);
	}

	public static void showFileNotFoundError(Context context, ViewGroup parent, ErrorDialogHandler handler) {
		showErrorDialogImpl(context, R.drawable.error3, context.getString(R.string.str24_2), parent, handler);
	}

	public static void showTapToNext(Context context, ViewGroup parent) {
		showErrorDialogImpl(context, R.drawable.touch, context.getString(R.string.tap_to_next), parent, null);
	}
	
	public static void showSwipeToNextScreen(Context context, ViewGroup parent) {
		showErrorDialogImpl(context, R.drawable.swipe, context.getString(R.string.swipe_to_next), parent, null);
	}
	
	/**
	 * Cancelling interrupts the sleep; onCancelled then removes the overlay and clears the flag
	 * but does not call onErrorDialogHidden.
	 */
	public static void cancel() {
		if (dialogAutoCloser != null)
			dialogAutoCloser.cancel(true);
	}
	
	@SuppressLint("NewApi")
	protected static void showErrorDialogImpl(
			final Context context,
			final int dialogImage,
			final String dialogString,
			final ViewGroup parent,
			final ErrorDialogHandler handler) {
		
		if (isDisplayingErrorDialog) {
			return;
		}

		isDisplayingErrorDialog = true;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        final View viewErrorDialog = inflater.inflate(R.layout.view_error_dialog, null);

        viewErrorDialog.setBackgroundResource(dialogImage);
        
        TextView textViewDialogMessage = (TextView)viewErrorDialog.findViewById(R.id.textViewDialogMessage);
        textViewDialogMessage.setText(dialogString);
        
        dialogAutoCloser = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				parent.addView(viewErrorDialog);
				// The view was inflated without a parent, so it has layout params only after
				// addView; both dimensions are then set to wrap content.
				viewErrorDialog.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				viewErrorDialog.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				
                if (handler != null) {
                	handler.onErrorDialogShown(viewErrorDialog);
                }
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// An interruption, such as one from cancel(true), ends the wait early and is
					// swallowed.
					Thread.sleep(context.getResources().getInteger(R.integer.error_dialog_duration));
				} catch (InterruptedException e) {
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				parent.removeView(viewErrorDialog);
				
				if (handler != null) {
					handler.onErrorDialogHidden(viewErrorDialog);
				}
				
				isDisplayingErrorDialog = false;
			}
			
			@Override
			protected void onCancelled() {
				parent.removeView(viewErrorDialog);
				isDisplayingErrorDialog = false;
			}
        };
        
        // THREAD_POOL_EXECUTOR lets the timer run beside other AsyncTasks instead of queuing
        // behind them on the serial executor that execute() uses on newer platforms; older
        // versions fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	dialogAutoCloser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        } else {
        	dialogAutoCloser.execute((Void)null);
        }
	}
}
