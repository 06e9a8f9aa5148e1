// Stand-in for androidx.fragment's Fragment (no registry reached here serves it):
// only the members the app calls, over the framework's Fragment.
package androidx.fragment.app;

import android.content.Context;

public class Fragment extends android.app.Fragment {
    public final Context requireContext() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }
}
