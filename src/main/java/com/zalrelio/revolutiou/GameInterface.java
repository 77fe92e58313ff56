/*
 * Shows the given player id in a long toast and logs it at error level.
 */
package com.zalrelio.revolutiou;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class GameInterface {
    public static void openChat(Context context, String playerid) {
        Log.e("playerid:", playerid);
        Toast.makeText(context, playerid, Toast.LENGTH_LONG).show();
    }
}
