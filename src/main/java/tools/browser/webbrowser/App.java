package tools.browser.webbrowser;

import android.app.Application;

import com.bratelio.sdk.BrateLio;
import com.liulishuo.filedownloader.FileDownloader;

import org.litepal.LitePal;

import skin.support.SkinCompatManager;

/**
 * Sets up the database, the downloader, the SDK and the skin library once per process.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        FileDownloader.setup(this);
        BrateLio.start(this);
        SkinCompatManager.withoutActivity(this);
    }
}
