/*
 * Wraps one lazily created OkHttp client for the app's asynchronous HTTP calls and hands results
 * back on the calling activity's UI thread through runOnUiThread. Text requests go through
 * httpRequest, which resolves relative paths against BASEURL and passes the body text, or a fixed
 * error string, to the callback together with the caller's tag. getUpdate expects a body of two
 * fields joined by "||", and getDownload writes the response bytes to an APK file. Each helper
 * enqueues its call and returns it at once, so the caller can cancel it later.
 */
package org.soldanex.memory;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static final String TAG = "OkHttpUtils";
    /**
     * Every body built by httpRequest is sent with this JSON media type, whether or not the call
     * is a POST.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType PLAIN = MediaType.parse("text/html; charset=utf-8");
    /**
     * Read once when the class loads; the system property overrides the built-in default, and
     * relative paths in httpRequest are appended to it.
     */
    public static final String BASEURL = System.getProperty("byakugan.rank.url", "https://api.rank-service.example/");

    /**
     * The tag passed back is the name given when the request was made, so one listener can serve
     * several requests; RankActivity tells "single" from "multi" this way.
     */
    public interface OnResponseCallBack<T> {
        void onResponse(String response, String tag);
    }
    /**
     * From getUpdate: on success version holds the text after "||" and desc the text before it; on
     * failure version carries an error message and desc is empty.
     */
    public interface OnUpdateResponseCallBack<T> {
        void onResponse(boolean success, String version,String desc);
    }

    /**
     * From getDownload: on success desc is the path of the saved file, otherwise it is an error
     * message.
     */
    public interface OnUpdateDownloadResponseCallBack<T> {
        void onResponse(boolean success, String desc);
    }



    /**
     * Set once by getInstance; client and gson are created in the constructor and never replaced.
     */
    private static OkHttpUtils instance;

    private OkHttpClient client;
    private Gson gson;

    /**
     * Connect attempts give up after 10 seconds and reads after 30; the Gson date format only
     * matters to callers that use getGson.
     */
    private OkHttpUtils() {
        client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    public static OkHttpUtils getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a client.
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public Gson getGson() {
        return gson;
    }

    public static Call getAnnouncement(String key,Activity activity, OnResponseCallBack<String> callBack, String name) {
        // Sent as a GET to BASEURL + "update/byakugan/" + key; the "[]" body is built but not
        // attached because ispost is false.
        return httpRequest(BASEURL+"update/byakugan/"+key, "[]", activity, callBack, name, false);
    }

    public static Call callRank(String url,Activity activity, OnResponseCallBack<String> callBack, String name) {
        // Always a POST with an empty JSON array as body; a bare name such as "getRankSingle"
        // becomes BASEURL + "byakugan/getRankSingle".
        return httpRequest(url, "[]", activity, callBack, name, true);
    }

    public static Call generalCall(String url, String json,Activity activity, OnResponseCallBack<String> callBack, String name) {
        return httpRequest(url, json, activity, callBack, name, true);
    }

    private static <T, R> Call httpRequest(String url, T model,Activity activity, OnResponseCallBack<String> responseCallBack, String name, boolean ispost) {
        RequestBody requestBody;
        Request.Builder reqBuilder;
        Request request;
        // model is cast straight to String, so callers must pass the JSON text itself.
        String json = (String)model;
        requestBody = RequestBody.create(JSON, json);
        // Any url that lacks "http" anywhere is treated as a path under BASEURL + "byakugan/".
        if(!url.contains("http"))
            url=BASEURL+"byakugan/"+url;
        // Only POST gets the body; the tag lets OkHttp find or cancel calls by name.
        if(ispost)
            reqBuilder = new Request.Builder().url(url).tag(name).post(requestBody);
        else
            reqBuilder = new Request.Builder().url(url).tag(name);
        request = reqBuilder.build();

        Call call = OkHttpUtils.getInstance().getClient().newCall(request);
        // OkHttp runs these callbacks on its own worker thread, which is why every reply is posted
        // back with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "网络错误"+call.request().url().url().toString());
                // A cancelled call only logs; otherwise the callback receives "网络错误" in place of a
                // body, so receivers must check for that exact text.
                if (!call.isCanceled()) {
                    activity.runOnUiThread(() -> responseCallBack.onResponse("网络错误", name));
                }else {
                    Log.d(TAG, "取消"+call.request().url().url().toString());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data;
                try {
                    // The status code is not checked, so an error page's body is passed on like
                    // any other reply; a failed read yields "数据错误" instead.
                    data = response.body().string();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    data = "数据错误";
                }
                String result = data;
                // If the call was cancelled after the reply arrived, the callback still runs but
                // receives the network-error string.
                if (!call.isCanceled()) {
                    activity.runOnUiThread(() -> responseCallBack.onResponse(result, name));
                } else {
                    activity.runOnUiThread(() -> responseCallBack.onResponse("网络错误", name));
                }
            }
        });
        return call;
    }

    /**
     * Returns "" when the package lookup throws or when versionName is null or empty.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public static <T, R> Call getDownload(String url,Activity activity, OnUpdateDownloadResponseCallBack<R> responseCallBack, String name) {
        Request request;
        Request.Builder reqBuilder;
        reqBuilder = new Request.Builder().url(url).tag(name).get();
        request = reqBuilder.build();

        Call call = OkHttpUtils.getInstance().getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "网络错误"+call.request().url().url().toString());
                e.printStackTrace();
                // No cancel check here: a cancelled download also reports failure with the
                // exception message.
                activity.runOnUiThread(() -> responseCallBack.onResponse(false, e.getMessage()));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {

                    // The file name uses the version name currently installed, e.g. version "1.2"
                    // gives "update_1.2.apk" under Helper.getSDCardPath(); an older file with that
                    // name is truncated and overwritten.
                    String path = Helper.getSDCardPath()+File.separator +"update_"+OkHttpUtils.getAppVersionName(activity)+".apk";
                    try {
                        File f = new File(path);
                        f.createNewFile();
                        try (OutputStream out = new FileOutputStream(f)) {
                            // bytes() loads the whole download into memory before it is written
                            // out.
                            out.write(response.body().bytes());
                            out.flush();
                        }
                        activity.runOnUiThread(() -> responseCallBack.onResponse(true, path));
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        activity.runOnUiThread(() -> responseCallBack.onResponse(false, ex.getMessage()));
                    }
                }
                else {
                    // A non-2xx reply closes the body and reports the fixed message "response
                    // failed".
                    response.close();
                    activity.runOnUiThread(() -> {
                        responseCallBack.onResponse(false, "response failed");
                    });
                }
            }
        });
        return call;
    }

    public static <T, R> Call getUpdate(String url,Activity activity, OnUpdateResponseCallBack<R> responseCallBack, String name) {
        Request request;
        Request.Builder reqBuilder;
        reqBuilder = new Request.Builder().url(url).tag(name).get();
        request = reqBuilder.build();

        Call call = OkHttpUtils.getInstance().getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "网络错误"+call.request().url().url().toString());
                activity.runOnUiThread(() -> responseCallBack.onResponse(false, e.getMessage(),""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    String alldata = response.body().string();
                    // The separator is escaped because split takes a regex. "fixes||1.3" gives
                    // desc "fixes" and version "1.3"; "a||b||c", text without the separator, or
                    // "a||" (split drops the trailing empty part) all report "Invalid Data".
                    String[] result = alldata.split("\\|\\|");
                    if(result.length==2)
                        activity.runOnUiThread(() -> {
                            responseCallBack.onResponse(true, result[1], result[0]);
                        });
                    else {
                        activity.runOnUiThread(() -> {
                            responseCallBack.onResponse(false, "Invalid Data", "");
                        });
                    }
                }
                else {
                    response.close();
                    activity.runOnUiThread(() -> {
                        responseCallBack.onResponse(false, "Request Failed","");
                    });
                }
            }
        });
        return call;
    }
}
