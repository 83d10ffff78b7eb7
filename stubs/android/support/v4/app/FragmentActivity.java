/*
 * Stand-in for the old support library's FragmentActivity, which is not served. Glide 3.7.0 names
 * it in its API and tests contexts against it at run time; the app's activities derive from
 * androidx or platform classes, so nothing extends this class.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * No fragment manager here, unlike the support library's FragmentActivity.
 */
public class FragmentActivity extends Activity {
}
