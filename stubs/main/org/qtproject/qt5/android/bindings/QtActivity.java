// Stand-in for Qt's QtActivity, which loads and starts the native Qt program: here a plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
