/*
 * Exchanges an H5 token for a JWT credential over HTTP, keeps the result in memory, and persists
 * it in SharedPreferences encrypted with AES-GCM under a key held by the Android Keystore.
 * ensureCredential is the asynchronous path: it reuses a cached credential issued today for the
 * same token hash, or else groups callers by token hash so that one background exchange answers
 * all of them. getCredentialForRequest and forceRefreshBlocking are the synchronous path and run
 * the exchange on the calling thread. Both paths serialize exchanges on refreshLock and drop any
 * result whose token no longer equals latestH5Token, which is set at construction from the stored
 * credential and replaced by each non-blank ensureCredential call.
 */
package com.prinorix.xintongyun.record.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.SPStaticUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class RecordCredentialStore {
    /**
     * A blank token fails at once on the caller's thread, and a reusable cached credential
     * succeeds there too; otherwise the callback runs on an executor thread after the exchange,
     * and every caller waiting on the same token hash gets the same outcome.
     */
    public interface Callback {
        void onSuccess(Credential credential);

        void onFailure(String message);
    }

    private static final boolean USE_IOS_DEBUG_CREDENTIAL = false;

    /**
     * The endpoint can be overridden with the system property xty.record.exchangeUrl, but it is
     * read only once, when the class initializes.
     */
    private static final String EXCHANGE_URL = System.getProperty("xty.record.exchangeUrl", "https://records.example/note/cloud/token");
    private static final String PREF_NAME = "xty_record_secure";
    private static final String PREF_CREDENTIAL = "credential";
    private static final String KEY_ALIAS = "xty_record_credential_key";

    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a reference to a partly constructed store.
     */
    private static volatile RecordCredentialStore instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final OkHttpClient client;
    private final ExecutorService executor;
    /**
     * Held for the whole network exchange, so at most one exchange from either path runs at a
     * time; where both locks are needed, refreshLock is always taken before this.
     */
    private final Object refreshLock;
    /**
     * Keyed by the SHA-256 hex of the trimmed token and guarded by this. An entry means an
     * exchange for that hash is scheduled or running, and its list holds the callers to notify
     * when it ends.
     */
    private final Map<String, List<Callback>> pendingCallbacks;

    /**
     * Guarded by this; it stays null until a credential is decrypted from storage or returned by
     * an exchange.
     */
    private Credential cachedCredential;
    /**
     * volatile because completeExchange and forceRefreshBlocking read it outside the monitor to
     * detect a token that changed during a request.
     */
    private volatile String latestH5Token;

    private RecordCredentialStore(Context context) {
        // The application context keeps the process-wide singleton from holding on to a caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.client = new OkHttpClient.Builder().build();
        this.executor = Executors.newCachedThreadPool();
        this.refreshLock = new Object();
        this.pendingCallbacks = new HashMap<>();
        // Decryption touches the Keystore and may delete an undecryptable entry, so the first
        // getInstance call does that work on its own thread.
        this.cachedCredential = readEncryptedCredential();
        if (this.cachedCredential != null) {
            this.latestH5Token = this.cachedCredential.h5Token;
        }
    }

    /**
     * Only the context of the first call is used; contexts passed to later calls are ignored.
     */
    public static RecordCredentialStore getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordCredentialStore.class) {
                if (instance == null) {
                    instance = new RecordCredentialStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * force skips the cache check but still joins an exchange already in flight for the same hash,
     * so a forced caller can receive the result of a request that started earlier. Example: two
     * calls with the same token before the first exchange finishes produce one request and two
     * onSuccess calls.
     */
    public void ensureCredential(@Nullable String h5Token, boolean force, @NonNull Callback callback) {
        String token = h5Token == null ? "" : h5Token.trim();
        if (token.isEmpty()) {
            callback.onFailure("H5 Token 为空");
            return;
        }

        // Set before the lock and before any exchange, so a newer token makes an in-flight
        // exchange for an older token discard its result.
        latestH5Token = token;
        String h5TokenHash = sha256(token);

        boolean shouldStartRequest;
        synchronized (this) {
            if (!force && isReusable(cachedCredential, h5TokenHash)) {
                callback.onSuccess(cachedCredential);
                return;
            }
            List<Callback> callbacks = pendingCallbacks.get(h5TokenHash);
            if (callbacks != null) {
                callbacks.add(callback);
                shouldStartRequest = false;
            } else {
                callbacks = new ArrayList<>();
                callbacks.add(callback);
                pendingCallbacks.put(h5TokenHash, callbacks);
                shouldStartRequest = true;
            }
        }
        if (shouldStartRequest) {
            // Scheduled outside the monitor; the pending entry is already in the map, so
            // concurrent callers for this hash join it instead of starting a second request.
            executor.execute(() -> completeExchange(token, h5TokenHash));
        }
    }

    /**
     * The exchange and persistence happen under refreshLock; afterwards the waiter list is taken
     * under this and notified outside both locks. The entry is removed only after the outcome is
     * known, so a caller that arrives during the exchange still receives this result.
     */
    private void completeExchange(String h5Token, String h5TokenHash) {
        Credential credential = null;
        String errorMessage = null;
        try {
            synchronized (refreshLock) {
                Credential exchanged = exchangeNetwork(h5Token, h5TokenHash);
                // If ensureCredential received a different token meanwhile, the result is neither
                // stored nor cached, and the waiters get the token-changed failure instead.
                if (!h5Token.equals(latestH5Token)) {
                    exchanged = null;
                    errorMessage = "H5 Token 已变化，请使用最新 Token";
                } else {
                    // Persisting happens before caching; if the write throws, the in-memory
                    // credential stays the old one and the waiters get the storage error message.
                    writeEncryptedCredential(exchanged);
                    synchronized (this) {
                        cachedCredential = exchanged;
                    }
                }
                credential = exchanged;
            }
        } catch (Exception exception) {
            errorMessage = exception.getMessage() == null ? "换取 JWT 失败" : exception.getMessage();
        }
        List<Callback> callbacks;
        synchronized (this) {
            // Removing the list means each waiter is notified once, and the next ensureCredential
            // for this hash starts a new exchange.
            callbacks = pendingCallbacks.remove(h5TokenHash);
        }
        if (callbacks != null) {
            for (Callback callback : callbacks) {
                if (credential != null) {
                    callback.onSuccess(credential);
                } else {
                    callback.onFailure(errorMessage == null ? "换取 JWT 失败" : errorMessage);
                }
            }
        }
    }

    /**
     * Returns the cached credential if it has not expired and was issued on the current local day,
     * without checking which token it belongs to. Otherwise, when a latest token is known, it runs
     * a blocking refresh on the caller's thread. It returns null when there is no token or the
     * refresh fails.
     */
    @Nullable
    public Credential getCredentialForRequest() {
        synchronized (this) {
            if (isCurrentDayAndValid(cachedCredential)) {
                return cachedCredential;
            }
            if (latestH5Token == null || latestH5Token.isEmpty()) {
                return null;
            }
        }

        if (forceRefreshBlocking()) {
            // Read again under the monitor because the refresh stored a new value; it may also be
            // a credential stored by a concurrent exchange.
            return getCachedCredential();
        }
        return null;
    }

    /**
     * Synchronized so that it sees the value other threads wrote under the same monitor.
     */
    private synchronized Credential getCachedCredential() {
        return cachedCredential;
    }

    /**
     * 会阻塞执行网络请求，只能在后台线程调用。
     */
    public boolean forceRefreshBlocking() {
        // Token and credential are captured together, so after waiting for refreshLock the method
        // can tell whether another thread refreshed in the meantime.
        String token;
        Credential seenCredential;
        synchronized (this) {
            token = latestH5Token;
            seenCredential = cachedCredential;
        }
        if (token == null || token.isEmpty()) {
            return false;
        }
        String h5TokenHash = sha256(token);
        synchronized (refreshLock) {
            synchronized (this) {
                // If the token was replaced while this thread waited, it returns false without any
                // network call.
                if (!token.equals(latestH5Token)) {
                    return false;
                }
                // The identity check only counts a credential that appeared after the snapshot. A
                // valid credential that was already cached before the call does not stop the
                // exchange, but one written by a concurrent refresh for this token lets the call
                // return true without a second request.
                if (cachedCredential != seenCredential && isReusable(cachedCredential, h5TokenHash)) {
                    return true;
                }
            }
            try {
                Credential credential = exchangeNetwork(token, h5TokenHash);
                // Checked again after the request because latestH5Token can change while the
                // network call runs; the stale result is then not persisted.
                if (!token.equals(latestH5Token)) {
                    return false;
                }
                writeEncryptedCredential(credential);
                synchronized (this) {
                    cachedCredential = credential;
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Posts a JSON body with the device id, the platform and a fixed app version, and sends the H5
     * token in the Token header. Success needs an HTTP 2xx status, a code of "200" (optString
     * turns a numeric 200 into the same text), and a non-empty data.token and data.user.userId.
     * Otherwise it throws, using the server's msg when one is present.
     */
    @NonNull
    private Credential exchangeNetwork(String h5Token, String h5TokenHash) throws Exception {
        // The stored registrationId is used first; if it is missing or empty, a locally generated
        // UUID takes its place.
        String deviceId = SPStaticUtils.getString("registrationId");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = getOrCreateLocalDeviceId();
        }
        JSONObject payload = new JSONObject();
        payload.put("deviceId", deviceId);
        payload.put("platform", "android");
        payload.put("appVersion", "3.2.0");

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                payload.toString()
        );
        Request request = new Request.Builder()
                .url(EXCHANGE_URL)
                .post(body)
                .header("Token", h5Token)
                .header("Content-Type", "application/json")
                .build();
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check but is only parsed for successful
            // responses; try-with-resources closes the response on every path.
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new Exception("换取 JWT 失败：HTTP " + response.code());
            }
            JSONObject root = new JSONObject(responseBody);
            if (!"200".equals(root.optString("code"))) {
                throw new Exception(root.optString("msg", "换取 JWT 失败"));
            }
            JSONObject data = root.optJSONObject("data");
            JSONObject user = data == null ? null : data.optJSONObject("user");
            String jwtToken = data == null ? "" : data.optString("token");
            String userId = user == null ? "" : user.optString("userId");
            if (jwtToken.isEmpty() || userId.isEmpty()) {
                throw new Exception("JWT 或 userId 为空");
            }
            long refreshedAt = System.currentTimeMillis();
            // data is non-null here, because a null data would have left jwtToken empty and thrown
            // above. expiresIn is in seconds and defaults to 2592000 (30 days); for example,
            // expiresIn 3600 at refreshedAt T gives expiresAt T + 3,600,000 ms.
            long expiresIn = data.optLong("expiresIn", 2592000L);
            return new Credential(
                    jwtToken,
                    userId,
                    h5Token,
                    h5TokenHash,
                    refreshedAt,
                    refreshedAt + expiresIn * 1000L
            );
        }
    }

    /**
     * The UUID is generated once and stored in the default preferences, so later exchanges reuse
     * it until app data is cleared.
     */
    private static String getOrCreateLocalDeviceId() {
        String deviceId = SPStaticUtils.getString("xty_local_device_id");
        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }
        deviceId = UUID.randomUUID().toString();
        SPStaticUtils.put("xty_local_device_id", deviceId);
        return deviceId;
    }

    private boolean isReusable(@Nullable Credential credential, String h5TokenHash) {
        return credential != null
                && h5TokenHash.equals(credential.h5TokenHash)
                && isCurrentDayAndValid(credential);
    }

    /**
     * Both rules must hold: the credential has not expired, and it was refreshed on the same local
     * calendar day as now. Example: a credential refreshed at 23:50 with 30 days left is stale at
     * 00:05 the next day, which forces at least one exchange per day.
     */
    private boolean isCurrentDayAndValid(@Nullable Credential credential) {
        return credential != null
                && credential.expiresAt > System.currentTimeMillis()
                && sameDay(credential.refreshedAt, System.currentTimeMillis());
    }

    /**
     * Calendar.getInstance uses the default time zone, so the day boundary follows the device's
     * zone at the time of each call; comparing era, year and day-of-year together tells apart the
     * same day number in different years.
     */
    private static boolean sameDay(long firstTimestamp, long secondTimestamp) {
        Calendar first = Calendar.getInstance();
        Calendar second = Calendar.getInstance();
        first.setTimeInMillis(firstTimestamp);
        second.setTimeInMillis(secondTimestamp);
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Any failure, such as a missing key, a payload shorter than 12 bytes, a failed GCM tag check
     * or bad JSON, deletes the stored entry and returns null, so the next exchange writes a new
     * one.
     */
    @Nullable
    private Credential readEncryptedCredential() {
        try {
            String encoded = preferences.getString(PREF_CREDENTIAL, null);
            if (encoded == null) {
                return null;
            }
            // 存储格式：12 字节 GCM IV + 密文
            byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
            byte[] iv = new byte[12];
            System.arraycopy(payload, 0, iv, 0, iv.length);
            byte[] encrypted = new byte[payload.length - iv.length];
            System.arraycopy(payload, iv.length, encrypted, 0, encrypted.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag must match the length GCM appends on encryption; decryption throws if
            // the ciphertext or IV was altered.
            cipher.init(Cipher.DECRYPT_MODE, getCredentialEncryptionKey(), new GCMParameterSpec(128, iv));
            String jsonText = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(jsonText);
            // Missing fields become "" or 0 here; an expiresAt of 0 is never valid, so such a
            // credential is never reused.
            return new Credential(
                    json.optString("jwtToken"),
                    json.optString("userId"),
                    json.optString("h5Token"),
                    json.optString("h5TokenHash"),
                    json.optLong("refreshedAt"),
                    json.optLong("expiresAt")
            );
        } catch (Exception ignored) {
            preferences.edit().remove(PREF_CREDENTIAL).apply();
            return null;
        }
    }

    private void writeEncryptedCredential(Credential credential) throws Exception {
        JSONObject json = new JSONObject();
        json.put("jwtToken", credential.jwtToken);
        json.put("userId", credential.userId);
        json.put("h5Token", credential.h5Token);
        json.put("h5TokenHash", credential.h5TokenHash);
        json.put("refreshedAt", credential.refreshedAt);
        json.put("expiresAt", credential.expiresAt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates a fresh one for each write; getIV reads it
        // back, and it is prepended to match the layout readEncryptedCredential expects.
        cipher.init(Cipher.ENCRYPT_MODE, getCredentialEncryptionKey());
        byte[] encrypted = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        // commit rather than apply, so a failed write shows up here as an exception and the
        // credential is not cached.
        if (!preferences.edit().putString(PREF_CREDENTIAL, Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) {
            throw new Exception("录音授权缓存保存失败");
        }
    }

    /**
     * API 23 and above store an AES key directly in the Keystore; older versions use an AES key
     * wrapped by a Keystore RSA pair.
     */
    private SecretKey getCredentialEncryptionKey() throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getOrCreateKey();
        }
        return getOrCreateLegacyKey();
    }

    private static final String LEGACY_RSA_KEY_ALIAS = "xty_record_credential_rsa_key";
    private static final String PREF_LEGACY_WRAPPED_KEY = "wrapped_aes_key";

    /**
     * Older API path: a random 32-byte AES key is encrypted with the public key of a Keystore RSA
     * pair whose certificate is valid for 30 years, stored in Base64 in preferences, and unwrapped
     * with the private key on every call.
     */
    private SecretKey getOrCreateLegacyKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(LEGACY_RSA_KEY_ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(LEGACY_RSA_KEY_ALIAS)
                    .setSubject(new X500Principal("CN=XTY Record Credential"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            generator.generateKeyPair();
            // A new key pair cannot unwrap a key wrapped by an earlier pair, so any stored wrapped
            // key is removed.
            preferences.edit().remove(PREF_LEGACY_WRAPPED_KEY).commit();
        }

        String encryptedKey = preferences.getString(PREF_LEGACY_WRAPPED_KEY, null);
        byte[] aesKeyBytes;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        if (encryptedKey == null || encryptedKey.isEmpty()) {
            aesKeyBytes = new byte[32];
            new SecureRandom().nextBytes(aesKeyBytes);
            rsa.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(LEGACY_RSA_KEY_ALIAS).getPublicKey());
            byte[] wrappedKey = rsa.doFinal(aesKeyBytes);
            preferences.edit()
                    .putString(PREF_LEGACY_WRAPPED_KEY, Base64.encodeToString(wrappedKey, Base64.NO_WRAP))
                    .commit();
        } else {
            try {
                rsa.init(Cipher.DECRYPT_MODE, keyStore.getKey(LEGACY_RSA_KEY_ALIAS, null));
                aesKeyBytes = rsa.doFinal(Base64.decode(encryptedKey, Base64.NO_WRAP));
            } catch (Exception exception) {
                keyStore.deleteEntry(LEGACY_RSA_KEY_ALIAS);
                preferences.edit().remove(PREF_LEGACY_WRAPPED_KEY).commit();
                return getOrCreateLegacyKey();
            }
        }
        return new SecretKeySpec(aesKeyBytes, "AES");
    }

    /**
     * The key is created once under KEY_ALIAS for GCM without padding, matching the
     * AES/GCM/NoPadding cipher used for both reading and writing; the key material stays inside
     * the Keystore.
     */
    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Produces 64 lowercase hex characters; value & 0xff maps a signed byte such as -1 to 255,
     * written as "ff". If SHA-256 cannot be obtained, it falls back to the decimal
     * String.hashCode, which is still deterministic for the same input.
     */
    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                builder.append(String.format("%02x", value & 0xff));
            }
            return builder.toString();
        } catch (Exception ignored) {
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * Immutable; only jwtToken and userId are public. h5Token is kept so the constructor can
     * restore latestH5Token, and both timestamps are epoch milliseconds.
     */
    public static final class Credential {
        public final String jwtToken;
        public final String userId;
        final String h5Token;
        final String h5TokenHash;
        final long refreshedAt;
        final long expiresAt;

        Credential(
                String jwtToken,
                String userId,
                String h5Token,
                String h5TokenHash,
                long refreshedAt,
                long expiresAt
        ) {
            this.jwtToken = jwtToken;
            this.userId = userId;
            this.h5Token = h5Token;
            this.h5TokenHash = h5TokenHash;
            this.refreshedAt = refreshedAt;
            this.expiresAt = expiresAt;
        }
    }
}
