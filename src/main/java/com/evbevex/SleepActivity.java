package com.evbevex;

import android.app.Activity;

/** SKELETON: replaced by the real screen. */
public class SleepActivity extends Activity {
}
