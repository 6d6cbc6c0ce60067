/*
 * Signs a tester in by asking the backend for the apps their username and password give access to.
 * It reports either that list or a failure to a receiver. Impl keeps one request at a time: a new
 * request or cancelRequest unsubscribes the previous one, so a stale answer never reaches its
 * receiver. The answer is parsed as an array of app descriptions and delivered on the main thread.
 */
package com.obdaro.android.mln.app.interactor;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/** Signs a tester in and lists the apps they may run. */
public interface AppListLoginInteractor {

    void requestApps(@Nullable String username, @Nullable String password, Receiver receiver);

    void cancelRequest();

    interface Receiver {
        void onLoginSuccess(List<AppDescription> availableApps);

        void onLoginFailed();
    }

    /**
     * GET https://{BACKEND_HOST}/applist/v1/apps?username=..&password=.. answers the tester's apps as
     * a JSON array; any other answer fails the sign-in. Answers on the main thread.
     */
    class Impl implements AppListLoginInteractor {
        private final OkNetwork network;
        /**
         * Starts as an already unsubscribed placeholder, so cancelling before any request does
         * nothing.
         */
        private Subscription request = Subscriptions.unsubscribed();

        public Impl(OkNetwork network) {
            this.network = network;
        }

        @Override public void requestApps(@Nullable String username, @Nullable String password, Receiver receiver) {
            cancelRequest();
            // addQueryParameter encodes the values. A null username or password adds the parameter
            // name with no value.
            String url = HttpUrl.get("https://" + BuildConfig.BACKEND_HOST + "/applist/v1/apps").newBuilder()
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .build().toString();
            // Any network or parsing error goes to onLoginFailed. toSingle also fails, and so
            // fails the sign-in, when the response stream does not give exactly one item.
            request = network.getUrl(url)
                    .compose(OkUtil.responseAsType(AppDescription[].class))
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(apps -> receiver.onLoginSuccess(Arrays.asList(apps)), error -> receiver.onLoginFailed());
        }

        @Override public void cancelRequest() {
            request.unsubscribe();
        }
    }
}
