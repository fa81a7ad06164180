package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;

/**
 * Notice dialog. It reads its title and text resource IDs from arguments, reports OK to the host
 * through onConfirm, and can show a cancel button.
 */
public class NoticeDialogFragment extends DialogFragment {

    /**
     * Callback the host activity implements to receive the confirmation
     */
    public interface NoticeListener {
        void onConfirm();
    }

    NoticeListener listener;

    /**
     * Create a new instance with the given title and text resources
     */
    public static NoticeDialogFragment newInstance(int title, int text) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        // Supply the dialog body title and text as an arguments.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("text", text);
        f.setArguments(args);
        return f;
    }

    /**
     * Passing false hides the cancel button; passing true is the same as newInstance.
     */
    public static NoticeDialogFragment newInstanceWithNegButton(int title, int text, boolean showNegativeButton) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        // Supply the dialog body title and text as an arguments.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("text", text);
        args.putBoolean("showNegButton", showNegativeButton);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (NoticeListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int noticeTitle = getArguments().getInt("title");
        int noticeText = getArguments().getInt("text");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);
        builder.setTitle(noticeTitle)
                .setMessage(noticeText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // listener is set only in onAttach, and onAttach throws ClassCastException for a host
                        // that doesn't implement NoticeListener.
                        listener.onConfirm();
                    }
                });

        // A missing key means true, so the button shows unless it was turned off explicitly.
        if (getArguments().getBoolean("showNegButton", true)) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });

        }

        return builder.create();
    }
}
