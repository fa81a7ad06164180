package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;

/**
 * Fixed-text upload error dialog. Its only button reports onAcknowledged to the host, and onAttach
 * throws ClassCastException for a host that doesn't implement ErrorListener.
 */
public class UploadErrorDialogFragment extends DialogFragment {

    /**
     * Callback the host activity implements to learn that the error was acknowledged
     */
    public interface ErrorListener {
        void onAcknowledged();
    }

    ErrorListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (ErrorListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement ErrorListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);
        builder.setTitle(R.string.cube_upload_error_title)
                .setMessage(R.string.cube_upload_error_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // listener is assigned only in onAttach, so the tap relies on onAttach having run with
                        // a host that implements ErrorListener.
                        listener.onAcknowledged();
                    }
                });
        return builder.create();
    }
}
