/*
 * Stand-in for the engine's game activity, which the engine supplies in the real app. It does
 * nothing: the updater and the OBB downloader only need it to exist so they can start it.
 */
package com.epicgames.ue4;

import android.app.Activity;

public class GameActivity extends Activity {
}
