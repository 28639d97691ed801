/*
 * Asks the user whether to send the crash report saved last time and tells a listener what they
 * chose. OK opens a mail composer prefilled with the recipients, subject and stack trace, then
 * shows a thanks dialog whose OK reports true. Cancel reports false. The trace is kept in the
 * fragment's arguments and the listener can be taken from the host activity, so a fragment rebuilt
 * by the framework through the no-argument constructor still has both.
 */
package jp.co.norvemex.j2g.omotenashiIoT.clashlog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
    private static final String ARG_STACK_TRACE = "exStackTrace";

    private ErrorDialogFragmentListener mListener;
    private String mExStackTrace;

    // The framework rebuilds the fragment with this one when the activity is recreated: the trace
    // comes back from the arguments, and the listener is the host activity.
    public ErrorDialogFragment() {
    }

    //引数としてリスナーとスタックトレースを受け取り、コンストラクタで設定している。
    public ErrorDialogFragment(ErrorDialogFragmentListener lestener, String exStackTrace) {
        mExStackTrace = exStackTrace;
        mListener = lestener;
        Bundle args = new Bundle();
        args.putString(ARG_STACK_TRACE, exStackTrace);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given to the constructor wins; otherwise the host activity is used if it
        // implements the interface.
        if (mListener == null && context instanceof ErrorDialogFragmentListener) {
            mListener = (ErrorDialogFragmentListener) context;
        }
    }

    // コールバックインターフェースの宣言
    public interface ErrorDialogFragmentListener {
        /**
         * Receives true after the user chose to send and closed the thanks dialog, false after
         * Cancel.
         */
        void ErrorDialogFragmentCallback(boolean mailSendLevel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments every time, so a rebuilt fragment whose field is empty still
        // shows the saved trace.
        mExStackTrace = getArguments().getString(ARG_STACK_TRACE);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(CustomUncaughtExceptionHandler.CONFIRMATION_MESSAGE);
        builder.setPositiveButton(CustomUncaughtExceptionHandler.POSITIVE_BUTTON_CAPTION, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Splitting on commas allows several recipients; a value with no comma gives a
                // one-element array.
                String[] mailAddress = CustomUncaughtExceptionHandler.MAIL_ADDLESS.split(",");
                // ACTION_SENDTO with a bare mailto: URI is answered only by mail apps; the
                // recipients come from EXTRA_EMAIL.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, mailAddress);
                intent.putExtra(Intent.EXTRA_SUBJECT, CustomUncaughtExceptionHandler.MAIL_SUBJECT);
                intent.putExtra(Intent.EXTRA_TEXT, mExStackTrace);
                // Try sending the intent
                startActivity(intent);

                //送信完了ダイアログ表示
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // startActivity returns at once, so the thanks dialog appears as soon as the
                // composer opens, whether or not the mail is sent.
                builder.setMessage(CustomUncaughtExceptionHandler.THANKS_MESSAGE);
                builder.setPositiveButton(CustomUncaughtExceptionHandler.POSITIVE_BUTTON_CAPTION, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.ErrorDialogFragmentCallback(true);

                    }
                });
                builder.show();
            }
        });
        builder.setNegativeButton(CustomUncaughtExceptionHandler.NEGATIVE_BUTTON_CAPTION, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.ErrorDialogFragmentCallback(false);

            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
