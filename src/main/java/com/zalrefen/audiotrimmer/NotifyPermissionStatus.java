/*
 * Shows a dialog that explains why permissions are needed and, when OK is pressed, asks the system
 * for the stored permissions on behalf of the host activity. newInstance writes the message and
 * the permission list into static fields that onCreateDialog reads. It must therefore be called
 * before the dialog is shown, and the latest call applies to every instance. onCreateDialog also
 * builds the blur engine that onResume, onDismiss and onDestroy later use, so those callbacks
 * depend on it having run first.
 */
package com.zalrefen.audiotrimmer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import fr.tvbarthel.lib.blurdialogfragment.BlurDialogEngine;

public class NotifyPermissionStatus extends DialogFragment {
    private static String TAG = "NotifyRecordingStatus";
    /**
     * The message is static, so it is shared by all instances rather than kept in the fragment's
     * arguments.
     */
    private static String mStatus = null;
    /**
     * These are the default permissions, replaced by whatever array newInstance receives.
     */
    static String [] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private BlurDialogEngine mBlurEngine;

    public static NotifyPermissionStatus newInstance(String msg, String [] permission) {
        NotifyPermissionStatus frag = new NotifyPermissionStatus();
        mStatus = msg;
        PERMISSIONS = permission;
        return frag;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(" VoiceOver need permission ").setIcon(R.drawable.ic_error_outline_red_900_18dp)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The result goes to the host activity's permission callback with request
                        // code HomeActivity.PERMISSION_ALL.
                        ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, HomeActivity.PERMISSION_ALL);
                    }
                });

        // Get the layout inflater
        View inflaterView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notify_permission, null);
        TextView tv = inflaterView.findViewById(R.id.tvPermission);
        tv.setText(mStatus);

        mBlurEngine = new BlurDialogEngine(getActivity());
        // These blur settings take effect only when onResume hands control to the engine.
        mBlurEngine.setBlurRadius(6);
        mBlurEngine.setDownScaleFactor(8.0f);
        mBlurEngine.debug(false);
        mBlurEngine.setBlurActionBar(true);
        mBlurEngine.setUseRenderScript(true);
        builder.setView(inflaterView);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        // Dim background
        layoutParams.dimAmount = 0.6f;

        getDialog().getWindow().setAttributes(layoutParams);
        // The dialog is stretched to the full screen width, with its height fitted to the content
        // and the dialog centred.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        /**Blur Background **/
         mBlurEngine.onResume(getRetainInstance());
    }
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissing the dialog is forwarded to the engine so the blur is removed along with it.
        mBlurEngine.onDismiss();
    }

    public  void onDestroy() {
        super.onDestroy();
        // On destroy the engine is detached, which pairs with its creation in onCreateDialog.
        mBlurEngine.onDetach();
    }
}
