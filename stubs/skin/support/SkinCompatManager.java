// Stand-in for the Android-skin-support library (skin.support): the skin manager, doing the built-in
// skin (strategy 1). Views inflated through SkinAppCompatDelegateImpl have their background, text
// colour and src resources noted; loadSkin gives each the resource of the same type named
// <entry>_<skin> where one exists, restoreDefaultTheme puts the noted ones back. A view whose
// resource the app's code has since set itself keeps the code's choice.
package skin.support;

import android.app.Application;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class SkinCompatManager {

    /** Callback for skin loading; never called by this stand-in. */
    public interface SkinLoaderListener {
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String[] ATTRS = {"background", "textColor", "src"};

    private static SkinCompatManager instance;

    private final Resources resources;
    private String curSkinName = "";
    // Views are weak keys: a noted view that is gone drops out by itself.
    private final Map<View, Noted> views = new WeakHashMap<>();

    /** Per attribute (ATTRS order): the noted resource, the one applied, and what that put on the view. */
    private static class Noted {
        final int[] ids = new int[3];
        final int[] applied = new int[3];
        final Object[] shown = new Object[3];
    }

    private SkinCompatManager(Application application) {
        resources = application.getResources();
    }

    public static SkinCompatManager withoutActivity(Application application) {
        instance = new SkinCompatManager(application);
        return instance;
    }

    public static SkinCompatManager getInstance() {
        return instance;
    }

    public void loadSkin(String skinName, SkinLoaderListener listener, int strategy) {
        curSkinName = skinName;
        for (Map.Entry<View, Noted> e : views.entrySet()) {
            apply(e.getKey(), e.getValue());
        }
    }

    public void restoreDefaultTheme() {
        loadSkin("", null, 1);
    }

    /** Called by SkinAppCompatDelegateImpl for each view it inflates. */
    public void noteView(View view, AttributeSet attrs) {
        Noted noted = new Noted();
        boolean any = false;
        for (int i = 0; i < ATTRS.length; i++) {
            if ((i == 1 && !(view instanceof TextView)) || (i == 2 && !(view instanceof ImageView)))
                continue;
            noted.ids[i] = noted.applied[i] = attrs.getAttributeResourceValue(ANDROID, ATTRS[i], 0);
            noted.shown[i] = shown(view, i);
            any |= noted.ids[i] != 0;
        }
        if (any) {
            views.put(view, noted);
            apply(view, noted);
        }
    }

    private void apply(View view, Noted noted) {
        for (int i = 0; i < ATTRS.length; i++) {
            if (noted.ids[i] == 0)
                continue;
            if (shown(view, i) != noted.shown[i]) {
                noted.ids[i] = 0;   // the app's code set its own: leave it
                continue;
            }
            int id = noted.ids[i];
            if (!curSkinName.isEmpty()) {
                int twin = resources.getIdentifier(resources.getResourceEntryName(id) + "_" + curSkinName,
                        resources.getResourceTypeName(id), resources.getResourcePackageName(id));
                if (twin != 0)
                    id = twin;
            }
            if (id == noted.applied[i])
                continue;
            if (i == 0)
                view.setBackgroundResource(id);
            else if (i == 1)
                ((TextView) view).setTextColor(view.getContext().getResources().getColorStateList(id, view.getContext().getTheme()));
            else
                ((ImageView) view).setImageResource(id);
            noted.applied[i] = id;
            noted.shown[i] = shown(view, i);
        }
    }

    private static Object shown(View view, int i) {
        return i == 0 ? view.getBackground() : i == 1 ? ((TextView) view).getTextColors() : ((ImageView) view).getDrawable();
    }
}
