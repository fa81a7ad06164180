package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.b_2;

import com.tortedex.beqbe.canalsenior.R;

/**
 * Notice dialog. It reads its title and text resource IDs from arguments, reports OK to the host
 * through onConfirm, and can show a cancel button.
 */
public class NoticeDialogFragment extends b_2 {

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
        f.L1(args);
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
        f.L1(args);
        return f;
    }

    @Override
    public void B0(Context context) {
        super.B0(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (NoticeListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog b2(Bundle savedInstanceState) {

        int noticeTitle = M().getInt("title");
        int noticeText = M().getInt("text");

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(H(), R.style.AppCompatAlertDialogStyleDos);
        builder.m(noticeTitle)
                .g(noticeText)
                .k(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // listener is set only in B0, and B0 throws ClassCastException for a host
                        // that doesn't implement NoticeListener.
                        listener.onConfirm();
                    }
                });

        // A missing key means true, so the button shows unless it was turned off explicitly.
        if (M().getBoolean("showNegButton", true)) {
            builder.i(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    X1();
                }
            });

        }

        return builder.a();
    }
}
