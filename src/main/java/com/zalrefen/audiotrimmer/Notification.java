/*
 * Builds a single-button alert dialog that shows the message passed to newInstance.
 */
package com.zalrefen.audiotrimmer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a message with an OK button that closes it.
 */
public class Notification extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static Notification newInstance(String message) {
        Notification frag = new Notification();
        Bundle args = new Bundle();
        // The message travels in the arguments Bundle, which the system keeps when it recreates
        // the fragment, so onCreateDialog can read it back.
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; AlertDialog closes itself on any button click.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.alert_ok_button, null)
                .create();
    }
}
