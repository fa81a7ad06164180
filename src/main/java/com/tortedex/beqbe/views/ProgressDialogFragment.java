/*
 * Shows a blocking progress spinner with no title over a transparent window. The user cannot
 * dismiss it by touch or with the back key, so it has to be dismissed in code.
 */
package com.tortedex.beqbe.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_progress_dialog, container, false);
        ProgressBar pb = root.findViewById(R.id.progress);
        // SRC_IN keeps the spinner's shape and replaces its color with the accent color.
        pb.getIndeterminateDrawable().setColorFilter(getContext()
                .getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before content is added, which is why the title is
        // removed here while the dialog is still being created.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together with the key listener below, this keeps the dialog on screen until it is
        // dismissed in code.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        // Consuming back and search key events keeps them from reaching the dialog's default
        // handling, while other keys pass through.
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Return true if back button press or search button press
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        return d;
    }
}
