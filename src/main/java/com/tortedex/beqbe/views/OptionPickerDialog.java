/*
 * Shows a titled list picker built from a string-array resource and reports the chosen entry to
 * the hosting context, which must implement OptionPickerListener. newInstance stores the array and
 * title resource ids in the fragment arguments. onCreateDialog reads them back to build the list,
 * and the click handler picks the listener callback that matches the array.
 */
package com.tortedex.beqbe.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;

public class OptionPickerDialog extends DialogFragment {
    OptionPickerListener listener;

    public static OptionPickerDialog newInstance(@ArrayRes int resId, @StringRes int title) {
        OptionPickerDialog dialog = new OptionPickerDialog();

        Bundle args = new Bundle();
        args.putInt("int_array", resId);
        args.putInt("dialog_title", title);
        // Keeping the ids in the arguments lets the fragment rebuild the same dialog if the system
        // recreates it.
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast fails as soon as the fragment attaches when the host does not implement the
            // interface, and the rethrow adds the host's name to the message.
            listener = (OptionPickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OptionPickerListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int arrayRes = getArguments().getInt("int_array", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);
        int dialogTitle = getArguments().getInt("dialog_title", 0);
        builder.setTitle(dialogTitle);
        builder.setItems(arrayRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("", "" + which);
                // The same array is resolved again so the callback gets both the shown text and
                // its index. For example, tapping the third entry of R.array.studies calls
                // onStudySelected(data[2], 2).
                String[] data = getResources().getStringArray(arrayRes);
                // Any array other than these three produces no callback.
                switch (arrayRes) {
                    case R.array.communities:
                        listener.onCommunitySelected(data[which], which);
                        break;
                    case R.array.sexos:
                        listener.onSexSelected(data[which], which);
                        break;
                    case R.array.studies:
                        listener.onStudySelected(data[which], which);
                        break;
                }
            }
        });

        return builder.create();
    }

    interface OptionPickerListener {
        void onStudySelected(String text, int position);

        void onSexSelected(String text, int position);

        void onCommunitySelected(String text, int position);
    }
}
