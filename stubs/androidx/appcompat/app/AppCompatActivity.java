// Stand-in for androidx.appcompat's AppCompatActivity (served nowhere): the platform activity with its action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
