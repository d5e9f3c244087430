/*
 * Builds a confirmation dialog whose OK button calls onDelete on the hosting StartRecorder and
 * whose cancel button only closes it.
 */
package com.zalrefen.audiotrimmer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to delete the recording; OK deletes it the way the recorder screen's own
 * confirmation does.
 */
public class DeleteRecording extends DialogFragment {

    /**
     * The dialog takes no arguments, so the factory only constructs it.
     */
    public static DeleteRecording newInstance() {
        return new DeleteRecording();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to delete recording?")
                .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                    // The cast requires the fragment to be shown from a StartRecorder; with any
                    // other host, OK throws ClassCastException.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((StartRecorder) getActivity()).onDelete();
                    }
                })
                .setNegativeButton(R.string.delete_cancel_button, null)
                .create();
    }
}
