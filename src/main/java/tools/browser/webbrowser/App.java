package tools.browser.webbrowser;

import android.app.Application;

import com.bratelio.sdk.BrateLio;
import com.liulishuo.filedownloader.FileDownloader;

import org.litepal.LitePal;

/**
 * Sets up the database, the downloader and the SDK once per process.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        FileDownloader.setup(this);
        BrateLio.start(this);
    }
}
