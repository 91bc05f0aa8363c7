/*
 * Sends an audio URL to the Alibaba Cloud Green voice moderation service and polls for the
 * asynchronous verdict on a cached thread pool. The verdict arrives as pass, fail or error on a
 * ModerationCallback, on the main thread. moderateAudio checks the feature switch, the URL and the
 * client, then submitModerationTask returns a task id. pollModerationResult queries that id up to
 * 30 times and hands finished slice details to analyzeModerationResult, which yields a verdict
 * plus a violation text. The outcome also goes to AudioAuditBackendManager under the record id
 * last set by setCurrentAudioRecordId; that id and violationDetails are instance fields shared by
 * every task of the single instance.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.green20220302.Client;
import com.aliyun.green20220302.models.VoiceModerationRequest;
import com.aliyun.green20220302.models.VoiceModerationResponse;
import com.aliyun.green20220302.models.VoiceModerationResponseBody;
import com.aliyun.green20220302.models.VoiceModerationResultRequest;
import com.aliyun.green20220302.models.VoiceModerationResultResponse;
import com.aliyun.green20220302.models.VoiceModerationResultResponseBody;
import com.aliyun.teaopenapi.models.Config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 阿里云语音审核管理器
 */
public class VoiceModerationManager {

    private static final String TAG = "🛡️VoiceModeration";

    // 阿里云配置（请替换为您的真实配置）
    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
    private static final String ENDPOINT = "green-cip.cn-beijing.aliyuncs.com";
    private static final String REGION_ID = "cn-beijing";

    // 音频审核服务类型
    private static final String SERVICE_TYPE = "audio_media_detection";

    /**
     * Created lazily by getInstance under the class lock, so all callers share one client, one
     * pool and one record id.
     */
    private static VoiceModerationManager instance;
    private Client client;
    private ExecutorService executorService;
    private Handler mainHandler;
    private AudioAuditBackendManager auditBackendManager;

    /**
     * -1 marks no record; updateAuditResultToBackend skips any id of zero or below, so results are
     * only logged until a positive id is set.
     */
    private int currentAudioRecordId = -1;  // 当前审核的音频记录ID
    /**
     * Cleared by the polling task just before analysis and filled by analyzeModerationResult,
     * which the polling task then reads to build the failure reason.
     */
    private String violationDetails = "";  // 记录违规详情

    // 🔥 功能开关：设置为false则禁用音频审核，所有音频直接通过
    private static final boolean ENABLE_AUDIO_MODERATION = false;

    // 回调接口
    public interface ModerationCallback {
        /**
         * Every call to these three methods goes through mainHandler.post, so implementations run
         * on the main thread, never on the pool thread that produced the result.
         */
        void onModerationPassed(String audioUrl);
        void onModerationFailed(String audioUrl, String reason);
        void onModerationError(String audioUrl, String error);
    }

    /**
     * initClient runs first; if it throws, client stays null and every later moderateAudio call
     * with the switch on reports the not-initialized error instead of contacting the service.
     */
    private VoiceModerationManager(Context context) {
        initClient();
        // The cached pool creates threads on demand; each moderation uses two tasks, one that
        // submits and a second, separate one that polls.
        executorService = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
        auditBackendManager = AudioAuditBackendManager.getInstance();
    }

    /**
     * The id is read only when a result is ready, not when moderateAudio is called, so the value
     * present at that moment is the one reported to the backend.
     */
    public void setCurrentAudioRecordId(int recordId) {
        this.currentAudioRecordId = recordId;
        Log.d(TAG, "🔗 设置当前音频记录ID: " + recordId);
    }

    private void updateAuditResultToBackend(String status, String reason) {
        // Either a missing backend manager or a non-positive id makes the update a logged no-op;
        // the callback to the caller is still posted afterwards.
        if (auditBackendManager == null || currentAudioRecordId <= 0) {
            Log.w(TAG, "⚠️ 无法更新审核结果到后台：auditBackendManager=" + (auditBackendManager != null)
                    + ", recordId=" + currentAudioRecordId);
            return;
        }

        // status is the literal pass or fail text chosen in pollModerationResult, and reason is
        // null for a pass.
        auditBackendManager.updateAuditResult(currentAudioRecordId, status, reason);
        Log.i(TAG, "✅ 已发送审核结果到后台：" + status + (reason != null ? "，原因：" + reason : ""));
    }

    public static synchronized VoiceModerationManager getInstance(Context context) {
        if (instance == null) {
            // The application context is passed on, so later calls with a different context still
            // return this first instance.
            instance = new VoiceModerationManager(context.getApplicationContext());
        }
        return instance;
    }

    private void initClient() {
        try {
            Config config = new Config();
            config.setAccessKeyId(ACCESS_KEY_ID);
            config.setAccessKeySecret(ACCESS_KEY_SECRET);
            config.setRegionId(REGION_ID);
            config.setEndpoint(ENDPOINT);
            // Both timeouts are in milliseconds: 30 s to read a response and 10 s to connect.
            config.setReadTimeout(30000);
            config.setConnectTimeout(10000);

            client = new Client(config);
            Log.i(TAG, "✅ 阿里云语音审核客户端初始化成功");
        } catch (Exception e) {
            // The exception is only logged; the failure shows up later as a null client in
            // moderateAudio.
            Log.e(TAG, "❌ 阿里云语音审核客户端初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 审核音频URL
     * @param audioUrl 音频文件URL
     * @param callback 审核结果回调
     */
    public void moderateAudio(String audioUrl, ModerationCallback callback) {
        // 🔥 检查功能开关，如果禁用则直接通过
        if (!ENABLE_AUDIO_MODERATION) {
            // With the switch constant set to false, this branch returns on every call, so nothing
            // below runs; the pass callback still arrives asynchronously through post, not inline.
            Log.i(TAG, "⚠️ 音频审核功能已禁用，所有音频自动通过");
            if (callback != null) {
                mainHandler.post(() -> callback.onModerationPassed(audioUrl));
            }
            return;
        }

        // Checked before the client so an empty URL is reported even when the client failed to
        // initialize.
        if (audioUrl == null || audioUrl.isEmpty()) {
            mainHandler.post(() -> callback.onModerationError(audioUrl, "音频URL为空"));
            return;
        }

        if (client == null) {
            mainHandler.post(() -> callback.onModerationError(audioUrl, "审核服务未初始化"));
            return;
        }

        // 提交任务并轮询结果
        executorService.execute(() -> {
            try {
                // A null task id covers every submit failure: HTTP error, non-200 body code or an
                // exception, all already logged inside submitModerationTask.
                String taskId = submitModerationTask(audioUrl);
                if (taskId == null) {
                    mainHandler.post(() -> callback.onModerationError(audioUrl, "提交审核任务失败"));
                    return;
                }

                Log.i(TAG, "📋 审核任务已提交，TaskID: " + taskId);
                // This only schedules another pool task and returns at once, so this worker ends
                // while polling goes on in a different thread.
                pollModerationResult(audioUrl, taskId, callback);

            } catch (Exception e) {
                Log.e(TAG, "❌ 音频审核异常: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onModerationError(audioUrl, "审核服务异常: " + e.getMessage()));
            }
        });
    }

    /**
     * 提交异步审核任务
     */
    private String submitModerationTask(String audioUrl) {
        try {
            // 构建审核参数JSON
            JSONObject serviceParams = new JSONObject();
            // The service expects its parameters as a JSON string, here a single url key holding
            // the audio address.
            serviceParams.put("url", audioUrl);

            VoiceModerationRequest request = new VoiceModerationRequest();
            request.setService(SERVICE_TYPE);
            request.setServiceParameters(serviceParams.toJSONString());

            VoiceModerationResponse response = client.voiceModeration(request);

            // Both the HTTP status and the body code must be 200 before the task id is read; any
            // other combination falls through to return null.
            if (response.getStatusCode() == 200) {
                VoiceModerationResponseBody.VoiceModerationResponseBodyData data = response.getBody().getData();
                Log.d(TAG, "📤 提交审核任务响应: " + com.alibaba.fastjson.JSON.toJSONString(response.getBody()));

                if (response.getBody().getCode() == 200) {
                    String taskId = data.getTaskId();
                    Log.i(TAG, "✅ 审核任务提交成功，TaskID: " + taskId);
                    return taskId;
                } else {
                    Log.e(TAG, "❌ 提交审核任务失败，错误码: " + response.getBody().getCode()
                        + ", 错误信息: " + response.getBody().getMessage());
                }
            } else {
                Log.e(TAG, "❌ 提交审核任务HTTP错误，状态码: " + response.getStatusCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 提交审核任务异常: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 轮询查询异步审核结果，最多30次，每次间隔2秒
     */
    private void pollModerationResult(String audioUrl, String taskId, ModerationCallback callback) {
        executorService.execute(() -> {
            // With 30 attempts and a 2000 ms pause before every attempt after the first, the last
            // query starts about 29 × 2 = 58 s after the first, plus request time.
            final int maxRetries = 30;
            final long intervalMs = 2000;

            for (int i = 0; i < maxRetries; i++) {
                try {
                    // The first query is sent immediately, without waiting.
                    if (i > 0) {
                        Thread.sleep(intervalMs);
                    }

                    Log.d(TAG, "🔄 第" + (i + 1) + "次查询审核结果，TaskID: " + taskId);

                    JSONObject serviceParams = new JSONObject();
                    serviceParams.put("taskId", taskId);

                    VoiceModerationResultRequest resultRequest = new VoiceModerationResultRequest();
                    resultRequest.setService(SERVICE_TYPE);
                    resultRequest.setServiceParameters(serviceParams.toJSONString());

                    VoiceModerationResultResponse resultResponse = client.voiceModerationResult(resultRequest);

                    // A non-200 HTTP status ends polling at once with a network error rather than
                    // retrying.
                    if (resultResponse.getStatusCode() == 200) {
                        VoiceModerationResultResponseBody body = resultResponse.getBody();

                        if (body.getCode() == 200) {
                            VoiceModerationResultResponseBody.VoiceModerationResultResponseBodyData resultData = body.getData();

                            // 检查SliceDetails是否存在，不存在则表示还在处理中
                            if (resultData.getSliceDetails() == null || resultData.getSliceDetails().isEmpty()) {
                                // Empty or missing slice details count as still pending and use up
                                // an attempt, so from here analyzeModerationResult only ever
                                // receives non-empty slices.
                                Log.d(TAG, "⏳ 审核还在进行中，继续等待...");
                                continue;
                            }

                            // 审核完成，分析结果
                            violationDetails = "";
                            // A false result can carry an empty violationDetails when analysis
                            // threw, which is why a default reason is substituted below.
                            boolean auditResult = analyzeModerationResult(resultData);
                            Log.i(TAG, "✅ 审核任务[" + taskId + "]完成，结果: " + (auditResult ? "PASS" : "FAIL"));

                            if (auditResult) {
                                // 通知后台审核通过
                                updateAuditResultToBackend("通过", null);
                                // The backend update is issued before the callback is posted, so
                                // it happens even if the callback later fails.
                                mainHandler.post(() -> callback.onModerationPassed(audioUrl));
                            } else {
                                // Example: a labels value containing only violence yields the
                                // reason 检测到暴力内容 plus any risk words, tips and text; an empty
                                // string falls back to the generic wording.
                                String reason = violationDetails.isEmpty() ? "音频内容不符合规范" : violationDetails;
                                Log.w(TAG, "❌ 审核失败原因: " + reason);

                                // 通知后台审核失败
                                updateAuditResultToBackend("不通过", reason);
                                mainHandler.post(() -> callback.onModerationFailed(audioUrl, reason));
                            }
                            return;

                        } else if (body.getCode() == 280) {
                            // PROCESSING状态，继续等待
                            Log.d(TAG, "⏳ 审核任务[" + taskId + "]正在处理中(PROCESSING)，继续等待...");
                            // Code 280 is treated like missing slices: it waits and costs one of
                            // the 30 attempts.
                            continue;
                        } else {
                            Log.e(TAG, "❌ 查询审核结果失败，错误码: " + body.getCode()
                                + ", 错误信息: " + body.getMessage());
                            // Any body code other than 200 or 280 ends polling with the service's
                            // message.
                            mainHandler.post(() -> callback.onModerationError(audioUrl,
                                "查询审核结果失败: " + body.getMessage()));
                            return;
                        }

                    } else {
                        Log.e(TAG, "❌ 查询审核结果HTTP错误，状态码: " + resultResponse.getStatusCode());
                        mainHandler.post(() -> callback.onModerationError(audioUrl, "查询审核结果网络错误"));
                        return;
                    }

                } catch (InterruptedException e) {
                    Log.w(TAG, "⚠️ 轮询被中断");
                    // The interrupt flag is restored before reporting, so the pool thread still
                    // shows it was interrupted.
                    Thread.currentThread().interrupt();
                    mainHandler.post(() -> callback.onModerationError(audioUrl, "审核过程被中断"));
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "❌ 查询审核结果异常: " + e.getMessage(), e);
                    // Any other exception, such as a null body or data, ends polling on the first
                    // occurrence instead of retrying.
                    mainHandler.post(() -> callback.onModerationError(audioUrl,
                        "查询审核结果异常: " + e.getMessage()));
                    return;
                }
            }

            // 超过最大重试次数
            Log.w(TAG, "⏰ 审核超时，TaskID: " + taskId);
            // Reached only when all 30 attempts came back pending or PROCESSING.
            mainHandler.post(() -> callback.onModerationError(audioUrl, "审核超时，请稍后重试"));
        });
    }

    /**
     * 分析审核结果
     */
    private boolean analyzeModerationResult(VoiceModerationResultResponseBody.VoiceModerationResultResponseBodyData data) {
        try {
            Log.d(TAG, "📊 分析审核结果: " + com.alibaba.fastjson.JSON.toJSONString(data.getSliceDetails()));

            // 检查SliceDetails中的审核结果
            if (data.getSliceDetails() != null && !data.getSliceDetails().isEmpty()) {
                // Slices are scanned in order, and the first one that fails returns false at once,
                // so later slices are not examined.
                for (Object sliceObj : data.getSliceDetails()) {
                    try {
                        // Each slice is serialized and parsed again with fastjson so its fields
                        // can be read by string key, whatever element type the SDK list holds.
                        com.alibaba.fastjson.JSONObject slice = com.alibaba.fastjson.JSONObject.parseObject(
                            com.alibaba.fastjson.JSON.toJSONString(sliceObj));

                        String labels = slice.getString("labels");
                        String riskWords = slice.getString("riskWords");
                        String riskTips = slice.getString("riskTips");
                        String text = slice.getString("text");

                        Log.d(TAG, "🔍 审核片段分析:");
                        Log.d(TAG, "   - 文本内容: " + (text != null ? text : "无"));
                        Log.d(TAG, "   - 违规标签: " + (labels != null ? labels : "无"));
                        Log.d(TAG, "   - 风险词汇: " + (riskWords != null ? riskWords : "无"));
                        Log.d(TAG, "   - 风险提示: " + (riskTips != null ? riskTips : "无"));

                        // 检查是否检测到违规内容
                        if (labels != null && !labels.trim().isEmpty()) {
                            // Any non-blank labels value fails the audio, even one matching none
                            // of the known categories below; then only risk words, tips and text
                            // fill the details.
                            Log.w(TAG, "❌ 检测到违规内容，标签: " + labels);

                            // 记录详细的违规类型
                            StringBuilder details = new StringBuilder();
                            // Labels are matched by substring, so one labels value naming several
                            // categories appends one phrase per category, in this fixed order.
                            if (labels.contains("sexuality")) {
                                Log.w(TAG, "   - 违规类型: 色情内容");
                                details.append("检测到色情内容; ");
                            }
                            if (labels.contains("profanity")) {
                                Log.w(TAG, "   - 违规类型: 亵渎辱骂");
                                details.append("检测到亵渎辱骂内容; ");
                            }
                            if (labels.contains("violence")) {
                                Log.w(TAG, "   - 违规类型: 暴力内容");
                                details.append("检测到暴力内容; ");
                            }
                            if (labels.contains("contraband")) {
                                Log.w(TAG, "   - 违规类型: 违禁品");
                                details.append("检测到违禁品相关内容; ");
                            }
                            if (labels.contains("pullinTraffic")) {
                                Log.w(TAG, "   - 违规类型: 广告引流");
                                details.append("检测到广告引流内容; ");
                            }
                            if (labels.contains("regional")) {
                                Log.w(TAG, "   - 违规类型: 地域对立");
                                details.append("检测到地域对立内容; ");
                            }
                            if (labels.contains("C_customized")) {
                                Log.w(TAG, "   - 违规类型: 用户库命中");
                                details.append("命中用户自定义违规库; ");
                            }

                            // 添加风险词汇和提示
                            if (riskWords != null && !riskWords.trim().isEmpty()) {
                                // Risk words, tips and the recognized text are appended after the
                                // category phrases, each only when non-blank.
                                details.append("风险词汇: ").append(riskWords).append("; ");
                            }
                            if (riskTips != null && !riskTips.trim().isEmpty()) {
                                details.append("提示: ").append(riskTips).append("; ");
                            }
                            if (text != null && !text.trim().isEmpty()) {
                                details.append("违规文本: \"").append(text).append("\"; ");
                            }

                            violationDetails = details.toString();
                            // Every fragment ends with "; ", so the trailing separator is cut; for
                            // example "检测到色情内容; " becomes "检测到色情内容".
                            if (violationDetails.endsWith("; ")) {
                                violationDetails = violationDetails.substring(0, violationDetails.length() - 2);
                            }

                            // Returning here leaves violationDetails holding only this slice's
                            // details.
                            return false; // 审核失败
                        }

                        // 即使没有labels，也检查riskWords是否为空
                        if (riskWords != null && !riskWords.trim().isEmpty()) {
                            // A slice with no labels still fails when it carries risk words, and
                            // its details then hold only those words.
                            Log.w(TAG, "❌ 检测到风险词汇: " + riskWords);
                            violationDetails = "检测到风险词汇: " + riskWords;
                            return false; // 审核失败
                        }

                    } catch (Exception e) {
                        // A slice that cannot be parsed is skipped and does not fail the audit; if
                        // every slice is skipped the result is a pass.
                        Log.e(TAG, "❌ 解析审核片段失败: " + e.getMessage());
                    }
                }

                // 所有片段都通过了审核
                Log.i(TAG, "✅ 审核通过：未检测到违规内容");
                // Reached only when no slice had labels or risk words.
                return true;
            } else {
                Log.w(TAG, "⚠️ 无审核结果数据，可能音频无语音内容");
                // From pollModerationResult this branch is not reached, since empty slice details
                // keep polling there.
                return true; // 没有语音内容视为通过
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ 分析审核结果异常: " + e.getMessage(), e);
            // A failure while logging or iterating the slices counts as not passed, leaving
            // violationDetails empty so the caller uses the default reason.
            return false; // 异常时视为不通过
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // shutdown lets running and queued polling tasks finish but takes no new ones; the
        // instance is not cleared, so moderateAudio must not be called with the switch on after
        // release.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
