// Stand-in for androidx.appcompat's AppCompatActivity (no registry reached here serves it):
// only the members the app calls, over the framework's Activity and FragmentManager.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
