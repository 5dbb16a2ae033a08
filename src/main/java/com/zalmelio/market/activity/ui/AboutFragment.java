/*
 * Runs an about screen with three tappable rows. One opens the market listing for this app's own
 * package, one opens a FeedbackDialog, and one only shows a fixed toast. The fragment is the
 * dialog's upload listener, so onUpload decides whether the dialog closes.
 */
package com.zalmelio.market.activity.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalmelio.market.activity.base.BaseFragment;
import com.zalmelio.market.activity.utils.FeedbackDialog;
import com.zalmelio.market.activity.utils.Tools;
import com.pjyxxz.vbd.R;

public class AboutFragment extends BaseFragment implements FeedbackDialog.UpLoadListener {

    private RelativeLayout good, bad, update;

    /**
     * Replaced with a new dialog on each tap of the bad row, so onUpload always dismisses the
     * dialog that was opened most recently.
     */
    private FeedbackDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_about, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The rows must be looked up before setOnclick runs, since setting a listener on a
        // still-null field would throw.
        initView(view);

        setOnclick();

    }

    /**
     * @param view root view holding the items
     */
    private void initView(View view) {

        good = (RelativeLayout) view.findViewById(R.id.good);

        bad = (RelativeLayout) view.findViewById(R.id.bad);

        update = (RelativeLayout) view.findViewById(R.id.update);

    }

    /**
     * click event
     */
    private void setOnclick() {

        good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host activity's own package name is passed, so the market page that opens is
                // this app's listing.
                Tools.startMarket(getActivity(), getActivity().getPackageName());

            }
        });

        bad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This fragment is passed as the listener, so the text entered in the dialog comes
                // back through onUpload.
                dialog = new FeedbackDialog(getActivity(), AboutFragment.this);

                dialog.show();

            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(getActivity(), "已经是最新版本了!", Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    public void onUpload(String message) {

        // Null or empty text keeps the dialog open and shows a prompt toast. Any other text closes
        // it and shows a success toast. The text itself is not stored or sent anywhere in this
        // method.
        if (message == null || message.length() <= 0) {

            Toast.makeText(getActivity(), "请输入建议或意见", Toast.LENGTH_SHORT).show();

        } else {

            dialog.dismiss();

            Toast.makeText(getActivity(), "提交成功", Toast.LENGTH_SHORT).show();

        }
    }
}
