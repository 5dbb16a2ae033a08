package com.zalmelio.market.activity.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pjyxxz.vbd.R;

/**
 * The feedback dialog: a text box and a submit button. Submitting hands the text to the listener,
 * which decides whether the dialog closes.
 */
public class FeedbackDialog extends Dialog {

    public interface UpLoadListener {
        void onUpload(String message);
    }

    private final UpLoadListener listener;

    public FeedbackDialog(Activity activity, UpLoadListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback);
        final EditText text = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUpload(text.getText().toString().trim());
            }
        });
    }
}
