/*
 * Runs the server-side pipeline for one locally stored recording: upload its WAV audio in numbered
 * clips, create a draft note, then poll the note detail until content appears or a five-minute
 * window runs out. process loads the row by local id on a pooled background thread and picks the
 * phase from the stored status, clip counts and saved responses, so a later run resumes where an
 * earlier one stopped; each phase then chains into the next. The database row is the shared state,
 * and phases write their progress to it before notifying. Callbacks run on the main thread with a
 * copy of the entity, duplicate submissions for one id are coalesced, and cancel stops in-flight
 * work at its next check.
 */
package com.prinorix.xintongyun.record.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.prinorix.xintongyun.record.audio.WavRecorder;
import com.prinorix.xintongyun.record.data.RecordDao;
import com.prinorix.xintongyun.record.data.RecordDatabase;
import com.prinorix.xintongyun.record.data.RecordEntity;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录音上传、建草稿和轮询详情的处理器。
 */
public final class RecordRepository {
    /**
     * Every endpoint URL is this base plus a path; it can be overridden through a JVM system
     * property.
     */
    private static final String API_BASE = System.getProperty("xty.record.apiBase", "https://api.example/v1");
    private static final long POLL_INTERVAL_MS = 3000L;
    /**
     * Polling window is 5 * 60 * 1000 = 300000 ms; with a 3000 ms pause that allows at most about
     * 100 detail requests, fewer once request time is counted.
     */
    private static final long POLL_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RecordRepository instance;

    private final Context context;
    private final RecordDao dao;
    private final RecordCredentialStore credentialStore;
    /**
     * Each accepted process call takes a pooled thread for its blocking database and network work.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Ids with a worker running; a successful add() is what claims the id.
     */
    private final Set<Long> processingIds = ConcurrentHashMap.newKeySet();
    /**
     * Ids resubmitted while their worker runs; the worker's finally block consumes the flag and
     * starts another run.
     */
    private final Set<Long> rerunIds = ConcurrentHashMap.newKeySet();
    /**
     * Cancelled ids stay here until uncancel, so later process calls for them also return without
     * work.
     */
    private final Set<Long> cancelledIds = ConcurrentHashMap.newKeySet();
    /**
     * Callbacks from duplicate submissions; they also receive progress from the run already in
     * progress, via notifyChanged and notifyError.
     */
    private final ConcurrentHashMap<Long, CopyOnWriteArrayList<Callback>> rerunCallbacks = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private RecordRepository(Context context) {
        // Only the application context is kept, so the singleton holds no shorter-lived context.
        this.context = context.getApplicationContext();
        RecordDatabase database = RecordDatabase.getInstance(this.context);
        this.dao = database.recordDao();
        this.credentialStore = RecordCredentialStore.getInstance(this.context);
    }

    /**
     * Only the first caller's context is used; later arguments are ignored once the instance
     * exists.
     */
    public static RecordRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordRepository.class) {
                if (instance == null) {
                    instance = new RecordRepository(context);
                }
            }
        }
        return instance;
    }

    public void process(long localId, Callback callback) {
        // A failed add means a worker already owns this id, so the request is queued as a rerun
        // with its callback instead of starting a second worker.
        if (!processingIds.add(localId)) {
            rerunIds.add(localId);
            if (callback != null) {
                rerunCallbacks.computeIfAbsent(
                        localId,
                        ignored -> new CopyOnWriteArrayList<>()
                ).add(callback);
            }
            // The worker may have finished its rerun check in between; then this call runs it.
            if (processingIds.contains(localId) || !rerunIds.remove(localId)) return;
            // Queued callbacks become the primary callback, and the recursive call claims the id
            // through the normal path.
            process(localId, combineCallbacks(rerunCallbacks.remove(localId), null));
            return;
        }
        executor.execute(() -> {
            // Declared outside the try so the catch and finally blocks can report on the row that
            // was read.
            RecordEntity entity = null;
            try {
                entity = dao.getById(localId);
                // Cancellation is checked after the read and before any phase, so a cancelled id
                // does no network work.
                if (cancelledIds.contains(localId)) {
                    return;
                }
                if (entity == null) {
                    Log.i("RecordFlow", "process localId=" + localId + " 未找到记录，直接返回");
                    return;
                }
                // A missing status counts as pending, which sends the row to upload.
                String status = entity.uploadStatus == null ? "pending" : entity.uploadStatus;
                Log.i("RecordFlow", "process localId=" + localId
                        + " status=" + status
                        + " draftGenerated=" + entity.draftGenerated
                        + " uploadRespEmpty=" + TextUtils.isEmpty(entity.uploadResponse)
                        + " draftRespEmpty=" + TextUtils.isEmpty(entity.draftResponse));
                // Branch order decides the phase. Example: clip-based recording, not completed, 3
                // sealed and 3 uploaded goes to upload, which parks it as waiting_for_clip. A WAV
                // without clipDirectory with status uploaded, a stored upload response and an
                // empty draft response goes to createDraft.
                if (entity.draftGenerated) {
                    Log.i("RecordFlow", "分支=已生成，跳过所有接口");
                    notifyChanged(callback, entity);
                } else if (!TextUtils.isEmpty(entity.clipDirectory)
                        && (!entity.recordingCompleted
                        || entity.uploadedClipCount < entity.sealedClipCount)) {
                    Log.i("RecordFlow", "分支=上传已封口分片/等待下一片");
                    upload(entity, callback);
                } else if ("pending".equals(status)
                        || "uploading".equals(status)
                        || "upload_failed".equals(status)
                        || TextUtils.isEmpty(entity.uploadResponse)) {
                    Log.i("RecordFlow", "分支=上传");
                    upload(entity, callback);
                } else if ("draft_failed".equals(status)
                        || TextUtils.isEmpty(entity.draftResponse)) {
                    Log.i("RecordFlow", "分支=建草稿");
                    createDraft(entity, callback);
                } else {
                    Log.i("RecordFlow", "分支=轮询详情");
                    pollDetail(entity, callback);
                }
            } catch (Exception e) {
                // Errors are not reported for a cancelled or deleted row; the finally block
                // handles the cancelled case.
                if (entity != null && !isCancelledOrDeleted(localId)) {
                    fail(entity, callback, safeMessage(e));
                }
            } finally {
                // 处理期间被取消则通知取消；有重复提交则合并回调后重新处理
                processingIds.remove(localId);
                // The id was released just before this check, so a process call racing with this
                // block can claim it again. On cancellation, pending reruns are dropped and every
                // queued callback plus this run's callback gets the cancellation message; if the
                // row was never read, a placeholder entity carrying only localId is sent.
                if (cancelledIds.contains(localId)) {
                    rerunIds.remove(localId);
                    CopyOnWriteArrayList<Callback> callbacks = rerunCallbacks.remove(localId);
                    if (entity == null) {
                        entity = new RecordEntity();
                        entity.localId = localId;
                    }
                    notifyError(combineCallbacks(callbacks, callback),
                            entity,
                            CANCELLED_MESSAGE);
                } else if (rerunIds.remove(localId)) {
                    process(localId, combineCallbacks(rerunCallbacks.remove(localId),
                            callback));
                }
            }
        });
    }

    /**
     * Recordings with a clip directory already have their clips on disk; otherwise the single WAV
     * file is cut into clips here.
     */
    private void upload(RecordEntity entity, Callback callback) throws Exception {
        if (!TextUtils.isEmpty(entity.clipDirectory)) {
            uploadSealedClips(entity, callback);
        } else {
            uploadLegacyWav(entity, callback);
        }
    }

    /**
     * Re-reads the row each round, so changes to sealedClipCount and recordingCompleted made since
     * the previous round are picked up.
     */
    private void uploadSealedClips(RecordEntity initialEntity,
                                    Callback callback) throws Exception {
        dao.updateUploadState(initialEntity.localId, "uploading", null);
        initialEntity.uploadStatus = "uploading";
        initialEntity.failureMessage = null;
        notifyChanged(callback, initialEntity);
        File clipDirectory = new File(initialEntity.clipDirectory);
        while (true) {
            RecordEntity entity = dao.getById(initialEntity.localId);
            if (entity == null) {
                return;
            }
            // A negative count is treated as zero, so the upload starts from clip 0.
            if (entity.uploadedClipCount < 0) {
                entity.uploadedClipCount = 0;
            }
            // Every sealed clip is uploaded: if recording continues, the row waits for the next
            // clip; otherwise the draft is created.
            if (entity.uploadedClipCount >= entity.sealedClipCount) {
                if (!entity.recordingCompleted) {
                    dao.updateUploadState(entity.localId, "waiting_for_clip", null);
                    entity.uploadStatus = "waiting_for_clip";
                    notifyChanged(callback, entity);
                    return;
                }
                markUploadedAndCreateDraft(entity, callback);
                return;
            }
            // Example: 2 uploaded of 5 sealed sends clip index 2, stores 3, and the next round
            // sends index 3.
            int index = entity.uploadedClipCount;
            File clip = WavRecorder.clipFile(clipDirectory, index);
            if (!clip.exists() || !clip.isFile()) {
                throw new Exception("已封口录音分片不存在：" + index);
            }
            // Allows one retry after a forced credential refresh.
            String response = uploadClip(entity, clip, index, 1);
            // Progress is stored after each clip, so a restarted run resumes at the next index;
            // uploadResponse holds only the last clip's response.
            dao.updateUploadedProgress(entity.localId, index + 1, response);
            entity.uploadedClipCount = index + 1;
            entity.uploadResponse = response;
            entity.failureMessage = null;
            notifyChanged(callback, entity);
        }
    }

    /**
     * Cuts the WAV at filePath into clips in a per-id cache directory, uploading from
     * uploadedClipCount onward and saving progress per clip.
     */
    private void uploadLegacyWav(RecordEntity entity,
                                  Callback callback) throws Exception {
        entity.uploadStatus = "uploading";
        entity.failureMessage = null;
        dao.update(entity);
        notifyChanged(callback, entity);

        File source = new File(entity.filePath);
        if (!source.exists() || !source.isFile()) {
            throw new Exception("录音 WAV 文件不存在");
        }

        WavClipper clipper = WavClipper.open(source);
        int totalClips = clipper.getTotalClipCount();
        File clipDirectory = new File(new File(
                context.getCacheDir(),
                "record_upload_clips"
        ), String.valueOf(entity.localId));
        // Clears clips left by an earlier interrupted run before new ones are cut.
        deleteTemporaryFiles(clipDirectory);
        try {
            if (entity.uploadedClipCount < 0) {
                entity.uploadedClipCount = 0;
            }
            // A stored count past the end is clamped. Example: 7 uploaded with 5 total clips
            // becomes 5 and goes straight to the draft.
            if (entity.uploadedClipCount >= totalClips) {
                entity.uploadedClipCount = totalClips;
                markUploadedAndCreateDraft(entity, callback);
                return;
            }

            for (int index = entity.uploadedClipCount; index < totalClips; index++) {
                File clip = clipper.createClip(clipDirectory, index);
                try {
                    String response = uploadClip(entity, clip, index, 1);
                    entity.uploadedClipCount = index + 1;
                    entity.uploadResponse = response;
                    entity.failureMessage = null;
                    dao.update(entity);
                    notifyChanged(callback, entity);
                } finally {
                    // Each clip file is removed right after its upload attempt, whether it
                    // succeeded or threw.
                    deleteTemporaryFile(clip);
                }
            }
            markUploadedAndCreateDraft(entity, callback);
        } finally {
            // The clip directory is removed on every exit path, including errors.
            deleteTemporaryFiles(clipDirectory);
        }
    }

    /**
     * Any failure, whether HTTP, I/O or a business code, is retried only while recoveryAttempts is
     * above zero and a forced credential refresh returns true; with 1 attempt, at most two
     * requests are sent per clip.
     */
    private String uploadClip(RecordEntity entity,
                               File clip,
                               int index,
                               int recoveryAttempts) throws Exception {
        while (true) {
            RecordCredentialStore.Credential credential =
                    credentialStore.getCredentialForRequest();
            if (credential == null) {
                throw new Exception("JWT 不可用，请从 H5 重新打开录音页面");
            }
            // The file name combines the credential's user id, the note id and the clip index; it
            // is sent both as a form field and as the part's file name.
            String fileName = "note_xintong_"
                    + credential.userId
                    + "_" + entity.noteId
                    + "_" + index
                    + ".wav";
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("fileName", fileName)
                    .addFormDataPart(
                            "file",
                            fileName,
                            RequestBody.create(MediaType.parse("audio/wav"), clip)
                    )
                    .build();
            Request request = new Request.Builder()
                    .url(API_BASE + "/file/upload")
                    .header("token", credential.jwtToken)
                    .post(body)
                    .build();
            // Logs only the token length, not the token itself.
            Log.i("RecordUpload", "上传分片 " + index
                    + " 请求 url=" + API_BASE + "/file/upload"
                    + " fileName=" + fileName
                    + " tokenLen=" + (credential.jwtToken == null ? 0 : credential.jwtToken.length()));
            try {
                String response = executeForBody(request);
                Log.i("RecordUpload", "上传分片 " + index + " 返回=" + response);
                ensureBusinessSuccess(response, "上传第 " + index + " 片失败");
                return response;
            } catch (Exception error) {
                if (recoveryAttempts <= 0
                        || !credentialStore.forceRefreshBlocking()) {
                    throw error;
                }
                recoveryAttempts--;
            }
        }
    }

    private void markUploadedAndCreateDraft(RecordEntity entity,
                                             Callback callback) throws Exception {
        // A clip-based recording with no sealed clips cannot produce a draft.
        if (!TextUtils.isEmpty(entity.clipDirectory) && entity.sealedClipCount <= 0) {
            throw new Exception("录音分片为空，不能创建草稿");
        }
        // While recording continues or clips remain, the row is parked as waiting_for_clip instead
        // of failing.
        if (!entity.recordingCompleted
                || entity.uploadedClipCount < entity.sealedClipCount) {
            dao.updateUploadState(entity.localId, "waiting_for_clip", null);
            entity.uploadStatus = "waiting_for_clip";
            notifyChanged(callback, entity);
            return;
        }
        entity.uploadStatus = "uploaded";
        entity.failureMessage = null;
        dao.update(entity);
        notifyChanged(callback, entity);
        createDraft(entity, callback);
    }

    /**
     * If deletion fails, the file is scheduled for deletion when the JVM exits.
     */
    private static void deleteTemporaryFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w("RecordUpload",
                    "无法立即删除临时 WAV：" + file.getAbsolutePath());
            file.deleteOnExit();
        }
    }

    /**
     * Deletes depth-first, since a directory can only be removed once it is empty; a directory
     * that remains is only logged.
     */
    private static void deleteTemporaryFiles(File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteTemporaryFiles(child);
                } else {
                    deleteTemporaryFile(child);
                }
            }
        }
        if (!directory.delete() && directory.exists()) {
            Log.w("RecordUpload",
                    "无法删除临时 WAV 目录：" + directory.getAbsolutePath());
        }
    }

    /**
     * Works on the freshly read row rather than the caller's copy, and returns quietly if the row
     * was deleted.
     */
    private void createDraft(RecordEntity entity, Callback callback) throws Exception {
        RecordEntity currentEntity = dao.getById(entity.localId);
        if (currentEntity == null) return;
        entity = currentEntity;
        if (!TextUtils.isEmpty(entity.clipDirectory) && entity.sealedClipCount <= 0) {
            throw new Exception("录音分片为空，不能创建草稿");
        }
        if (!entity.recordingCompleted
                || entity.uploadedClipCount < entity.sealedClipCount) {
            throw new Exception("录音尚未完成或仍有分片未上传，不能创建草稿");
        }
        // This status is written before the request, so fail, which re-reads the row, classifies
        // an error from here on as draft_failed.
        entity.uploadStatus = "creating_draft";
        dao.update(entity);
        notifyChanged(callback, entity);

        RecordCredentialStore.Credential credential =
                credentialStore.getCredentialForRequest();
        if (credential == null) throw new Exception("JWT 不可用");

        // The note id is sent as both id and uuid; any type other than 2 is sent as 0.
        JSONObject payload = new JSONObject();
        payload.put("isVoice", true);
        payload.put("id", entity.noteId);
        payload.put("uuid", entity.noteId);
        payload.put("type", entity.type == 2 ? 2 : 0);
        payload.put("device", "xintong");

        Request request = new Request.Builder()
                .url(API_BASE + "/note")
                .header("token", credential.jwtToken)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        payload.toString()
                ))
                .build();
        Log.i("RecordDraft", "建草稿请求 url=" + API_BASE + "/note body=" + payload.toString());
        // The response is held in memory and saved only at the write after the business check; on
        // failure fail re-reads the row, so draftResponse stays empty and a later process call
        // returns to this phase.
        entity.draftResponse = executeForBody(request);
        Log.i("RecordDraft", "建草稿返回=" + entity.draftResponse);
        ensureBusinessSuccess(entity.draftResponse, "创建草稿失败");

        entity.uploadStatus = "processing";
        entity.pollingStartedAt = System.currentTimeMillis();
        dao.update(entity);
        notifyChanged(callback, entity);
        pollDetail(entity, callback);
    }

    /**
     * Polls the note detail every 3 s until a non-empty content value appears, then marks the
     * draft as generated.
     */
    private void pollDetail(RecordEntity entity, Callback callback) throws Exception {
        if (isCancelledOrDeleted(entity.localId)) return;
        // Keeps a running window but restarts a missing or expired one. Example: started 2 minutes
        // ago leaves 3 minutes; started 6 minutes ago restarts at now.
        if (entity.pollingStartedAt <= 0
                || System.currentTimeMillis() - entity.pollingStartedAt > POLL_TIMEOUT_MS) {
            entity.pollingStartedAt = System.currentTimeMillis();
        }
        entity.uploadStatus = "processing";
        dao.update(entity);
        notifyChanged(callback, entity);

        while (System.currentTimeMillis() - entity.pollingStartedAt <= POLL_TIMEOUT_MS) {
            if (isCancelledOrDeleted(entity.localId)) return;
            RecordCredentialStore.Credential credential =
                    credentialStore.getCredentialForRequest();
            if (credential == null) throw new Exception("JWT 不可用");
            String response = executeForBody(new Request.Builder()
                    .url(API_BASE + "/note/detail/" + entity.noteId)
                    .header("token", credential.jwtToken)
                    .get()
                    .build());
            // Checked again after the request, which can block up to the read timeout, so a
            // cancelled or deleted row is not written.
            if (isCancelledOrDeleted(entity.localId)) return;
            ensureBusinessSuccess(response, "查询详情失败");
            entity.detailResponse = response;
            JSONObject json = new JSONObject(response);
            String content = findNonEmptyContent(json);
            long elapsed = (System.currentTimeMillis() - entity.pollingStartedAt) / 1000;
            Log.i("RecordPoll", "noteId=" + entity.noteId
                    + " 已轮询" + elapsed + "s"
                    + " 内容命中=" + (TextUtils.isEmpty(content) ? "无" : "有")
                    + " 返回=" + response);
            // Content found: draftGenerated makes later process calls skip all requests for this
            // row.
            if (!TextUtils.isEmpty(content)) {
                entity.draftGenerated = true;
                entity.uploadStatus = "success";
                entity.failureMessage = null;
                if (isCancelledOrDeleted(entity.localId)) return;
                dao.update(entity);
                notifyChanged(callback, entity);
                return;
            }
            if (isCancelledOrDeleted(entity.localId)) return;
            // Stores the latest detail response on each round, even without content.
            dao.update(entity);
            notifyChanged(callback, entity);
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing; fail then records poll_failed,
                // because the stored status is processing.
                Thread.currentThread().interrupt();
                throw new Exception("轮询已中断");
            }
        }
        // On timeout the row keeps its draft response, so a later process call returns to polling
        // with a fresh window.
        if (isCancelledOrDeleted(entity.localId)) return;
        entity.uploadStatus = "timeout";
        entity.failureMessage = "草稿生成超时，可重新查询";
        dao.update(entity);
        notifyError(callback, entity, entity.failureMessage);
    }

    /**
     * The try-with-resources closes the response; a missing body reads as an empty string, and any
     * non-2xx status throws with the code and body.
     */
    private String executeForBody(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code()
                        + (body.isEmpty() ? "" : "：" + body));
            }
            return body;
        }
    }

    /**
     * Empty body throws; a body without a code, or with a null code, passes; otherwise the code as
     * a string must be 200 or 0. Example: a code of 500 with a msg throws that msg; a body with
     * only a data field passes. A body that is not JSON throws a JSONException.
     */
    private static void ensureBusinessSuccess(String body,
                                               String fallbackMessage) throws Exception {
        if (TextUtils.isEmpty(body)) {
            throw new Exception(fallbackMessage + "：响应为空");
        }
        JSONObject json = new JSONObject(body);
        if (!json.has("code") || json.isNull("code")) return;
        String code = json.optString("code");
        if (!"200".equals(code) && !"0".equals(code)) {
            throw new Exception(json.optString("msg", fallbackMessage));
        }
    }

    /**
     * Depth-first search in key iteration order for the first content key whose value is
     * meaningful; every other value is searched recursively. Example: a data array whose first
     * element holds content abc returns abc, while content that is only spaces yields null.
     */
    private static String findNonEmptyContent(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = object.opt(key);
                if ("content".equals(key) && isMeaningfulContent(child)) {
                    return String.valueOf(child);
                }
                String nested = findNonEmptyContent(child);
                if (!TextUtils.isEmpty(nested)) return nested;
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String nested = findNonEmptyContent(array.opt(i));
                if (!TextUtils.isEmpty(nested)) return nested;
            }
        }
        return null;
    }

    /**
     * Null, JSON null, empty objects, empty arrays and blank text are not content; anything else
     * is.
     */
    private static boolean isMeaningfulContent(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof JSONObject) return ((JSONObject) value).length() > 0;
        if (value instanceof JSONArray) return ((JSONArray) value).length() > 0;
        return !String.valueOf(value).trim().isEmpty();
    }

    /**
     * Records a failure for the phase that was running and tells the listeners.
     */
    private void fail(RecordEntity entity, Callback callback, String message) {
        if (isCancelledOrDeleted(entity.localId)) return;
        // The phases work on fresh copies of the row, so the status of the failed phase is re-read.
        entity = dao.getById(entity.localId);
        if (entity == null) return;
        String status = entity.uploadStatus == null ? "pending" : entity.uploadStatus;
        // Status maps to the failed phase: draft states become draft_failed, polling states become
        // poll_failed, and everything else, including pending and waiting_for_clip, becomes
        // upload_failed.
        if ("creating_draft".equals(status) || "draft_failed".equals(status)) {
            entity.uploadStatus = "draft_failed";
        } else if ("processing".equals(status)
                || "timeout".equals(status)
                || "poll_failed".equals(status)) {
            entity.uploadStatus = "poll_failed";
        } else {
            entity.uploadStatus = "upload_failed";
        }
        entity.failureMessage = message;
        // While a clip recording is still in progress, only status and message are written,
        // leaving the row's other columns as stored.
        if (!TextUtils.isEmpty(entity.clipDirectory) && !entity.recordingCompleted) {
            dao.updateUploadState(entity.localId, entity.uploadStatus, message);
        } else {
            dao.update(entity);
        }
        notifyError(callback, entity, message);
    }

    /**
     * Both methods are called on the main thread with a copy of the entity.
     */
    public interface Callback {
        void onChanged(RecordEntity entity);
        void onError(RecordEntity entity, String message);
    }

    /**
     * Sentinel passed to onError on cancellation; callers test for it with isCancellationMessage.
     */
    private static final String CANCELLED_MESSAGE = "__record_task_cancelled__";

    public static boolean isCancellationMessage(String message) {
        return CANCELLED_MESSAGE.equals(message);
    }

    /**
     * Non-positive ids are ignored; a queued rerun is dropped, and a running worker stops at its
     * next cancellation check.
     */
    public void cancel(long localId) {
        if (localId <= 0) return;
        cancelledIds.add(localId);
        rerunIds.remove(localId);
    }

    public void uncancel(long localId) {
        if (localId > 0) cancelledIds.remove(localId);
    }

    /**
     * A deleted row counts as cancelled; each call queries the database.
     */
    private boolean isCancelledOrDeleted(long localId) {
        return cancelledIds.contains(localId)
                || dao.getById(localId) == null;
    }

    /**
     * Queued callbacks fire first, in order, then the primary unless it is already among them; a
     * null or empty list returns the primary unchanged.
     */
    private static Callback combineCallbacks(List<Callback> callbacks, Callback primary) {
        if (callbacks == null || callbacks.isEmpty()) return primary;
        return new Callback() {
            @Override
            public void onChanged(RecordEntity entity) {
                for (Callback callback : callbacks) {
                    callback.onChanged(entity);
                }
                if (primary != null && !callbacks.contains(primary)) {
                    primary.onChanged(entity);
                }
            }

            @Override
            public void onError(RecordEntity entity, String message) {
                for (Callback callback : callbacks) {
                    callback.onError(entity, message);
                }
                if (primary != null && !callbacks.contains(primary)) {
                    primary.onError(entity, message);
                }
            }
        };
    }

    private void notifyChanged(Callback callback, RecordEntity entity) {
        // The copy is taken on the worker thread, so later changes to the entity don't reach the
        // delivered value.
        RecordEntity copy = copyEntity(entity);
        mainHandler.post(() -> {
            // Cancellation is checked again at delivery time, dropping updates posted before
            // cancel.
            if (cancelledIds.contains(copy.localId)) return;
            if (callback != null) callback.onChanged(copy);
            // Queued rerun callbacks also see the current run's progress, skipping the primary to
            // avoid a duplicate call.
            CopyOnWriteArrayList<Callback> callbacks = rerunCallbacks.get(copy.localId);
            if (callbacks != null) {
                for (Callback item : callbacks) {
                    if (item != null && item != callback) item.onChanged(copy);
                }
            }
        });
    }

    private void notifyError(Callback callback, RecordEntity entity, String message) {
        RecordEntity copy = copyEntity(entity);
        mainHandler.post(() -> {
            // Only the cancellation message gets past the cancel filter, so listeners of a
            // cancelled id still learn about the cancellation.
            if (!isCancellationMessage(message) && cancelledIds.contains(copy.localId)) return;
            if (callback != null) callback.onError(copy, message);
            CopyOnWriteArrayList<Callback> callbacks = rerunCallbacks.get(copy.localId);
            if (callbacks != null) {
                for (Callback item : callbacks) {
                    if (item != null && item != callback) {
                        item.onError(copy, message);
                    }
                }
            }
        });
    }

    /**
     * Copies field by field, so a new field on the entity must be added here or listeners won't
     * see it.
     */
    private static RecordEntity copyEntity(RecordEntity source) {
        RecordEntity copy = new RecordEntity();
        copy.localId = source.localId;
        copy.noteId = source.noteId;
        copy.filePath = source.filePath;
        copy.durationMs = source.durationMs;
        copy.createdAt = source.createdAt;
        copy.type = source.type;
        copy.uploadedClipCount = source.uploadedClipCount;
        copy.sealedClipCount = source.sealedClipCount;
        copy.recordingCompleted = source.recordingCompleted;
        copy.clipDirectory = source.clipDirectory;
        copy.uploadStatus = source.uploadStatus;
        copy.uploadResponse = source.uploadResponse;
        copy.draftResponse = source.draftResponse;
        copy.detailResponse = source.detailResponse;
        copy.failureMessage = source.failureMessage;
        copy.pollingStartedAt = source.pollingStartedAt;
        copy.draftGenerated = source.draftGenerated;
        return copy;
    }

    private static String safeMessage(Exception error) {
        // A null or empty exception message is replaced by a generic failure text.
        return TextUtils.isEmpty(error.getMessage()) ? "操作失败" : error.getMessage();
    }
}
