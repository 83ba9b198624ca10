/*
 * Stand-in for Huawei's com.huawei.hms.hmsscankit.RemoteView (HMS Scan Kit, a device service not served
 * by any registry here): the scanning view. The app only declares a field of this type.
 */
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.widget.FrameLayout;

public class RemoteView extends FrameLayout {

    public RemoteView(Context context) {
        super(context);
    }
}
