/*
 * Reports the app's install referrer to a server once per installation. checkInstallReferrer is
 * the entry point. When no referrer is stored yet, it asks the Play install referrer service,
 * saves the answer through Storage, then calls sendInstallReport. When a referrer is already
 * stored, it goes straight to sending. sendInstallReport posts the stored referrer fields with app
 * and device info as a form, and only a JSON reply with status 200 sets the sent flag in
 * Preferences; until then each call sends again from the stored values.
 */
package com.bratelio.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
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

final class InstallReferrerReporter {

    static void checkInstallReferrer(final Context context) {
        // The sent flag is what stops all further work: once it is set, neither the referrer
        // service nor the network is touched again.
        if (Storage.getPrefs(context).isInstallReferrerSent()) {
            return;
        }

        // An empty stored referrer means no usable answer has been saved yet. A non-empty one,
        // including the marker saved below, skips the service query.
        if (TextUtils.isEmpty(Storage.getPrefs(context).getInstallReferrerUrl())) {
            // Failures building the client or starting the connection are swallowed, so nothing is
            // stored and a later call queries the service again.
            try {
                // Connect to Google Play InstallReferrer service
                final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();

                client.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        // Codes other than OK and FEATURE_NOT_SUPPORTED, such as service
                        // unavailable, save nothing, so the empty stored referrer makes the next
                        // call query again.
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    // getInstallReferrer can throw RemoteException; the catch
                                    // below then drops the result with nothing stored. If the
                                    // service returns an empty referrer string, sendInstallReport
                                    // stops at its empty check and the next call queries again.
                                    ReferrerDetails response = client.getInstallReferrer();

                                    // Read referrer string, click time, install begin, and whether the install was from instant experience
                                    Storage.saveInstallReferrer(
                                        context,
                                        response.getInstallReferrer(),
                                        response.getReferrerClickTimestampSeconds(),
                                        response.getInstallBeginTimestampSeconds(),
                                        response.getGooglePlayInstantParam()
                                    );

                                    // Send install report
                                    sendInstallReport(context);
                                } catch (Exception ignored) {
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // Report the install with a marker referrer
                                Storage.saveInstallReferrer(context, "API_not_available", 0L, 0L, false);
                                sendInstallReport(context);
                                break;
                        }

                        // End connection, whatever the service answered
                        client.endConnection();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }
                });
            } catch (Exception ignored) {
            }
        } else {
            // A referrer saved by an earlier run but never confirmed by the server is resent as
            // stored.
            sendInstallReport(context);
        }
    }

    static void sendInstallReport(Context context) {
        // Guarding here means a confirmed report is not sent twice and an empty referrer is never
        // sent, whichever path reaches this method.
        if (Storage.getPrefs(context).isInstallReferrerSent() ||
            TextUtils.isEmpty(Storage.getPrefs(context).getInstallReferrerUrl()))
        {
            return;
        }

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
        // Passing false asks for the standard-time short name, so the value does not change when
        // daylight saving starts.
        bodyBuilder.add("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        bodyBuilder.add("referrerurl", Storage.getPrefs(context).getInstallReferrerUrl());
        // The concatenations turn the stored longs into decimal text and the boolean into "true"
        // or "false"; the marker case sends 0, 0 and false.
        bodyBuilder.add("referrerclicktime", "" + Storage.getPrefs(context).getInstallReferrerClickTime());
        bodyBuilder.add("appinstalltime", "" + Storage.getPrefs(context).getInstallTime());
        bodyBuilder.add("appinstantlaunched", "" + Storage.getPrefs(context).isInstantLaunched());

        // Create Request
        Request request = new Request.Builder()
            .url(System.getProperty("bratelio.server", "https://sdk.promo-sdk.example") + "/install")
            .post(bodyBuilder.build())
            .build();

        // enqueue runs the call on OkHttp's worker threads, so this method returns at once and the
        // flag is set later on a background thread.
        client.newCall(request).enqueue(new Callback() {
            // A network failure leaves the flag unset, so the report goes out again on the next
            // check.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An HTTP success alone is not enough: the JSON body must carry status 200. A
                // parse error or any other status leaves the flag unset.
                if (response != null && response.isSuccessful()) {
                    try {
                        String body = response.body().string();

                        if (new Gson().fromJson(body, InstallResponse.class).status == 200) {
                            Storage.getPrefs(context).markInstallReferrerSent();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Closing here releases the connection on every path, including when reading or
                // parsing threw.
                if (response != null) response.close();
            }
        });
    }

}
