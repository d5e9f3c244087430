/*
 * Shows a two-button dialog once a ringtone is chosen and reports the choice through the Message
 * given at construction: the tapped button's view id goes into arg1, the message is sent to its
 * target Handler, and the dialog closes.
 */
package com.zalrefen.audiotrimmer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

/**
 * Offers what to do with a ringtone: make it the default, or give it to a contact. The tapped
 * button's id goes back as arg1 of the response message.
 */
public class AfterSaveActionDialog extends Dialog {

    private final Message mResponse;

    public AfterSaveActionDialog(Context context, Message response) {
        super(context);
        mResponse = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.after_save_action);
        setTitle("Ringtone");
        findViewById(R.id.button_make_default).setOnClickListener(mClickListener);
        findViewById(R.id.button_choose_contact).setOnClickListener(mClickListener);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both buttons share this listener, so the view id in arg1 is the only thing that
            // tells the two choices apart.
            mResponse.arg1 = view.getId();
            mResponse.sendToTarget();
            dismiss();
        }
    };
}
