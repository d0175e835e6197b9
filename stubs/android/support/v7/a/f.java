/*
 * Stand-in for the support library's action-bar activity, which the app names by its shrunk name
 * and which no served package holds under it. It is a plain platform Activity: the theme's
 * platform action bar carries the options menu.
 */
package android.support.v7.a;

import android.app.Activity;

public class f extends Activity
{
}
