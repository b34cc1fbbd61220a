/*
 * Keeps one progress dialog for the whole process behind static show and dismiss, guarded by
 * locker so calls from any thread see one state. show closes any dialog still up before opening a
 * new one, so only the latest is tracked; it is indeterminate and not cancelable.
 */
package com.lanbelia.taojianghu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class WaitingDialog {
    private static Handler mHandler = new Handler();
    private static ProgressDialog mProDiag = null;
    private static boolean showing = false;
    private static Object locker = new Object();
    public final static void show(Context contex, int textId) {
        synchronized (locker) {
            if (showing && mProDiag != null) {
                dismiss();
            }
            showing = true;
            mProDiag = ProgressDialog.show(contex, null, contex.getText(textId), true, false, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            mProDiag.show();
        }
    }

    public final static void dismiss() {
        synchronized (locker) {
            if (showing && mProDiag != null) {
                mProDiag.dismiss();
                mProDiag = null;
                showing = false;
            }
        }
    }

}
