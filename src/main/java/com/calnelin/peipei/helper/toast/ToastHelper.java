/*
 * Shows a short toast from a string resource or plain text, using the app context that
 * UserSession.init stored.
 */
package com.calnelin.peipei.helper.toast;

import android.widget.Toast;

import com.calnelin.peipei.util.UserSession;

public class ToastHelper {
    public static void show(int resId) {
        Toast.makeText(UserSession.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String text) {
        Toast.makeText(UserSession.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
