package ui;

import android.app.Activity;

/** The activity that MainActivity answers the UI's channel calls in. */
public class BaseActivity extends Activity {
}
