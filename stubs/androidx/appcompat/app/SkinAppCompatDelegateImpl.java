// Stand-in for the Android-skin-support library's delegate: gives each activity one plain AppCompatDelegate.
package androidx.appcompat.app;

import java.util.Map;
import java.util.WeakHashMap;

public class SkinAppCompatDelegateImpl {

    private static final Map<AppCompatActivity, AppCompatDelegate> delegates = new WeakHashMap<>();

    public static AppCompatDelegate get(AppCompatActivity activity, AppCompatCallback callback) {
        AppCompatDelegate delegate = delegates.get(activity);
        if (delegate == null) {
            delegate = AppCompatDelegate.create(activity, callback);
            delegates.put(activity, delegate);
        }
        return delegate;
    }
}
