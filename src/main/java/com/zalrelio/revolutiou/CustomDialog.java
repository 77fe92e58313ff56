package com.zalrelio.revolutiou;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog of the OBB download; the size text stands where ProgressDialog shows its numbers.
 */
public class CustomDialog extends ProgressDialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Shows text such as "512k/1024k" under the bar.
     */
    public void setSizeInfo(String sizeInfo) {
        setProgressNumberFormat(sizeInfo);
    }
}
