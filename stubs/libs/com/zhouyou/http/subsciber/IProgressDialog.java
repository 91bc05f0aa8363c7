// Stand-in for RxEasyHttp: supplies the dialog ProgressDialogCallBack shows; not the library's code.
package com.zhouyou.http.subsciber;

import android.app.Dialog;

public interface IProgressDialog {
    Dialog getDialog();
}
