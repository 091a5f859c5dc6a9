// Stand-in for the Android-skin-support library's delegate: one AppCompatDelegate per activity that,
// as the activity's LayoutInflater factory, hands every view it inflates to SkinCompatManager so
// the skin can swap its background, text colour and src resources.
package androidx.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import skin.support.SkinCompatManager;

public class SkinAppCompatDelegateImpl extends AppCompatDelegateImpl {

    private static final Map<AppCompatActivity, AppCompatDelegate> delegates = new WeakHashMap<>();
    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    private SkinAppCompatDelegateImpl(AppCompatActivity activity, AppCompatCallback callback) {
        super(activity, callback);
    }

    public static AppCompatDelegate get(AppCompatActivity activity, AppCompatCallback callback) {
        AppCompatDelegate delegate = delegates.get(activity);
        if (delegate == null) {
            delegate = new SkinAppCompatDelegateImpl(activity, callback);
            delegates.put(activity, delegate);
        }
        return delegate;
    }

    @Override
    public View createView(View parent, String name, Context context, AttributeSet attrs) {
        View view = super.createView(parent, name, context, attrs);
        // AppCompat makes only its own widgets; layouts and other views are made here so they are noted too.
        for (String prefix : name.indexOf('.') < 0 ? PREFIXES : new String[]{""}) {
            if (view != null)
                break;
            try {
                view = context.getClassLoader().loadClass(prefix + name).asSubclass(View.class)
                        .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            } catch (ClassNotFoundException e) {
                // not in this package: try the next
            } catch (ReflectiveOperationException e) {
                throw new InflateException(name, e);
            }
        }
        if (view != null)
            SkinCompatManager.getInstance().noteView(view, attrs);
        return view;
    }
}
