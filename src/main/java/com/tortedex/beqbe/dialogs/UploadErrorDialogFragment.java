package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.b_2;

import com.tortedex.beqbe.canalsenior.R;

/**
 * Fixed-text upload error dialog. Its only button reports onAcknowledged to the host, and B0
 * throws ClassCastException for a host that doesn't implement ErrorListener.
 */
public class UploadErrorDialogFragment extends b_2 {

    /**
     * Callback the host activity implements to learn that the error was acknowledged
     */
    public interface ErrorListener {
        void onAcknowledged();
    }

    ErrorListener listener;

    @Override
    public void B0(Context context) {
        super.B0(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (ErrorListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog b2(Bundle savedInstanceState) {

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(H(), R.style.AppCompatAlertDialogStyleDos);
        builder.m(R.string.cube_upload_error_title)
                .g(R.string.cube_upload_error_message)
                .k(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // listener is assigned only in B0, so the tap relies on B0 having run with
                        // a host that implements ErrorListener.
                        listener.onAcknowledged();
                    }
                });
        return builder.a();
    }
}
