/*
 * An Activity subclass that adds no behaviour beyond the Activity defaults.
 */
package com.fensalio.video;

import android.app.Activity;

public class VideoCallActivity extends Activity {
}
