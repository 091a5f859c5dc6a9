/*
 * Runs the SDK start-up sequence and fetches remote settings. start initialises the config store
 * and logging, runs the initializer and tracker, then fires the promote request and the install
 * referrer check, and returns before either reply arrives. The promote reply is applied from an
 * OkHttp worker thread: each item goes into the shared key-value store, then the config store and
 * the log switch are updated.
 */
package com.bratelio.sdk;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class Starter {

    /**
     * getInstance creates this lazily under the class lock. The field is public, so it can also be
     * read or replaced directly.
     */
    public static Starter instance;

    public static synchronized Starter getInstance() {
        if (instance == null) {
            instance = new Starter();
        }
        return instance;
    }

    /**
     * Posts the same app and device fields as the install report, without the referrer fields, to
     * "/promote" on the same server base.
     */
    private void sendPromote(final Context context) {
        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

        // Create request body
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("packagename", AppInfo.getInstance(context).packageName);
        bodyBuilder.add("appversion", AppInfo.getInstance(context).appVersion);
        bodyBuilder.add("language", AppInfo.getInstance(context).language);
        bodyBuilder.add("country", AppInfo.getInstance(context).country);
        bodyBuilder.add("sdkversion", "2.0.6");
        bodyBuilder.add("uuid", Storage.getPrefs(context).getUuid());
        bodyBuilder.add("apilevel", AppInfo.getInstance(context).apiLevel);
        bodyBuilder.add("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));

        // Create Request
        Request request = new Request.Builder()
            .url(System.getProperty("bratelio.server", "https://sdk.promo-sdk.example") + "/promote")
            .post(bodyBuilder.build())
            .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SdkLog.logError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful()) {
                    try {
                        String body = response.body().string();

                        PromoteResponse promoteResponse = new Gson().fromJson(body, PromoteResponse.class);

                        // A null items list throws here and is caught below, so the config and log
                        // switch stay unchanged. A later failure keeps any items already written.
                        for (PromoteItem item : promoteResponse.items) {
                            Storage.getStore(context).putString(item.name, item.value);
                        }

                        ConfigStore.setConfig(context, promoteResponse.config);

                        SdkLog.setEnabled(context, promoteResponse.logEnabled);
                    } catch (Exception e) {
                        SdkLog.logError();
                    }
                    // Closing the body also frees the response's connection.
                    response.body().close();
                } else {
                    SdkLog.logError();
                    if (response != null) response.close();
                }
            }
        });
    }

    public final void start(Context context) {
        // Init configurations
        ConfigStore.init();

        SdkLog.init();

        Initializer.getInstance().init(context);

        Tracker.report();

        // The promote request and the referrer check run independently, so their replies can
        // arrive in either order.
        sendPromote(context);

        // After the server has confirmed an install report, this call returns without doing any
        // work.
        InstallReferrerReporter.checkInstallReferrer(context);
    }

}
