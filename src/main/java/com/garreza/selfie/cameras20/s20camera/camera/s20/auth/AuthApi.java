package com.garreza.selfie.cameras20.s20camera.camera.s20.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.io.ByteStreamsKt;

/**
 * Client of the user and candy server. Replies are JSON {"code":0,"data":...}, or {"code":n,...} for a
 * refused request; callbacks run on the main thread. Error codes: the server's (100 auth, 114 no
 * history, 402 not enough candies, 500 server), 1115 offline and 1112 unreadable reply.
 * The server is reached at {@link #getBaseUrl()}: the system property "candy.api.url", else
 * http://127.0.0.1:8089/.
 */
public class AuthApi {

    public static final int ERR_AUTH = 100;
    public static final int ERR_NO_HISTORY = 114;
    public static final int ERR_NOT_ENOUGH_CANDY = 402;
    public static final int ERR_SERVER = 500;
    public static final int ERR_PARSE = 1112;
    public static final int ERR_OFFLINE = 1115;

    public interface RewardCallback {
        void onSuccess(String response);

        void onFailure(int code);
    }

    public interface RewardListCallback {
        void onSuccess(String response);

        void onSuccess(JSONObject history);

        void onFailure(int code);
    }

    public interface AuthCallback {
        void onResponse(String response);

        void onUserDataReceived(String response);

        void onTermsResult(boolean agreed);

        void onComplete();

        void onError(int errorCode);
    }

    private interface Reply {
        void onReply(String body, JSONObject json);
    }

    private interface Failure {
        void onFailure(int code);
    }

    private static AuthApi instance;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AuthApi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AuthApi getInstance(Context context) {
        if (instance == null) {
            instance = new AuthApi(context);
        }
        return instance;
    }

    public static String getBaseUrl() {
        String url = System.getProperty("candy.api.url", "http://127.0.0.1:8089/");
        return url.endsWith("/") ? url : url + "/";
    }

    // ---- calls

    /**
     * Signs a user up, or in again: type is the sign-in kind (2 = social account), token the account's
     * id token. The reply's data (token, name, email, terms, filters) goes to onUserDataReceived.
     */
    public void signUp(int type, String uid, String token, String name, String email, int gender, int year, final AuthCallback callback) {
        request("POST", "users", token, (response, json) -> {
            callback.onUserDataReceived(response);
            callback.onComplete();
        }, callback::onError, "type", type, "uid", uid, "token", token, "name", name, "email", email, "gender", gender, "year", year);
    }

    /** Reads the user back and reports whether the terms are agreed. */
    public void fetchUserData(String uid, final AuthCallback callback) {
        request("GET", "users/" + uid, null, (response, json) -> {
            callback.onTermsResult(json.optJSONObject("data") != null && json.optJSONObject("data").optBoolean("terms", false));
            callback.onComplete();
        }, callback::onError);
    }

    public void updateTerms(String uid, boolean agreed, final AuthCallback callback) {
        request("POST", "users/" + uid + "/terms", null, (response, json) -> {
            callback.onResponse(response);
            callback.onComplete();
        }, callback::onError, "terms", agreed);
    }

    /** The candy balance: {"data":{"rewards":n}}. */
    public void loadReward(String uid, final RewardCallback callback) {
        request("GET", "users/" + uid + "/reward", null, (response, json) -> callback.onSuccess(response), callback::onFailure);
    }

    /** The reward history: campaign key to {title, reward, lastTime}; code 114 when there is none. */
    public void loadRewardList(String uid, final RewardListCallback callback) {
        request("GET", "users/" + uid + "/history", null, (response, json) -> {
            JSONObject history = json.optJSONObject("data");
            if (history == null) {
                callback.onFailure(ERR_PARSE);
            } else {
                callback.onSuccess(response);
                callback.onSuccess(history);
            }
        }, callback::onFailure);
    }

    /**
     * Buys a filter pack with candies. The server refuses (402) when the balance is below the price;
     * on success the reply's data holds the new balance ("rewards") and the owned packs ("filters").
     */
    public void buyFilterPack(String uid, int packId, final RewardCallback callback) {
        request("POST", "users/" + uid + "/packs", null, (response, json) -> callback.onSuccess(response), callback::onFailure, "packId", packId);
    }

    // ---- transport

    /** The signed-in user's token, sent with every request after sign-up. */
    private String savedToken() {
        String saved = context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE).getString("offerwall_user", null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            return json.has("token") ? json.getString("token") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sends fields (name, value pairs; none: no body) as a JSON body; a reply of code 0 goes to reply,
     * any other code to failure.
     */
    private void request(final String method, final String path, final String token, final Reply reply, final Failure failure, Object... fields) {
        final JSONObject body = fields.length == 0 ? null : new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                body.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            failure.onFailure(ERR_PARSE);
            return;
        }
        final String userToken = token != null ? token : savedToken();
        executor.execute(() -> {
            String response;
            int status;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                if (userToken != null) {
                    connection.setRequestProperty("X-User-Token", userToken);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response = in != null ? read(in) : "";
            } catch (IOException e) {
                Logger.e("AuthApi " + path + " : " + e);
                post(() -> failure.onFailure(ERR_OFFLINE));
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final String text = response;
            final int httpStatus = status;
            post(() -> {
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    failure.onFailure(httpStatus >= 500 ? ERR_SERVER : ERR_PARSE);
                    return;
                }
                int code = json.optInt("code", httpStatus >= 500 ? ERR_SERVER : 0);
                if (code != 0) {
                    failure.onFailure(code);
                } else {
                    reply.onReply(text, json);
                }
            });
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static String read(InputStream in) throws IOException {
        try {
            byte[] body = ByteStreamsKt.readBytes(in);
            return new String(body, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
