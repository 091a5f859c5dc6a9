// Stand-in for the Android-skin-support library (skin.support): a skin manager that only records the current skin name.
package skin.support;

public class SkinCompatManager {

    /** Callback for skin loading; never called by this stand-in. */
    public interface SkinLoaderListener {
    }

    private static SkinCompatManager instance;

    private String curSkinName = "";

    public static SkinCompatManager getInstance() {
        if (instance == null) {
            instance = new SkinCompatManager();
        }
        return instance;
    }

    public void loadSkin(String skinName, SkinLoaderListener listener, int strategy) {
        curSkinName = skinName;
    }

    public void restoreDefaultTheme() {
        curSkinName = "";
    }
}
