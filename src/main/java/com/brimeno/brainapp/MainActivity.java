package com.brimeno.brainapp;

import android.app.Activity;

/**
 * The screen that a tap on the widget opens. In the app it is the Flutter screen, which is not part
 * of this code: here it is an empty Activity.
 */
public class MainActivity extends Activity {
}
