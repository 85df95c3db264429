/*
 * Sends an IM message, uploading its local media first when the content needs it. execute rejects
 * a message with no content, routes media content to sendOneMedia and sends any other content
 * straight through the message RPC; uploadMediaStream does the same for a message backed by an
 * audio stream controller. In both upload paths a non-local URL skips the upload; otherwise an
 * UploadObserver relays progress below 100. On success it turns the returned media id into an HTTP
 * URL, writes it into the content, updates the message cache, reports 100 and only then sends the
 * message. Upload timing and success or failure rates are recorded for every upload.
 */
package com.alibaba.wukong.im.message;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.upload.UploadObserver;
import com.alibaba.wukong.upload.UploadService;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import java.util.HashMap;
import java.util.Map;

public class MessageMediaSender {
    private static final String TAG = "MessageMediaSender";

    /**
     * The listener may be null, so every notification in this class is guarded by a null check.
     */
    static public void execute(final MessageImpl message, final Callback<MessageImpl> listener) {
        // Checked first so that the type test and the trailing log line never read null content;
        // the listener gets 101002 and nothing is sent.
        if (null == message.mMessageContent) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR messageContent is null");
            }
            return;
        }

        // Only media content takes the upload path; every other content type is sent as it is.
        if (message.mMessageContent instanceof MessageContentImpl.MediaContentImpl) {
            MessageContentImpl.MediaContentImpl msgContent = (MessageContentImpl.MediaContentImpl) message.mMessageContent;
            sendOneMedia(msgContent, message, listener);
        } else {
            IMModule.getInstance().getMessageRpc().sendMessage(message, listener);
        }

        // Logs for every message with content, including non-media ones that skipped the upload.
        TraceUtil.logInfo("[TAG] MsgSender", "start upload " + "type=" + message.mMessageContent.type());
    }

    /**
     * Uploads one local media file and then sends the message with the server URL in place of the
     * local path.
     */
    private static void sendOneMedia(final MessageContentImpl.MediaContentImpl messageContent, final MessageImpl message, final Callback<MessageImpl> callback) {
        // A URL that is not local counts as already uploaded, so the message is sent without any
        // upload.
        if (!Utils.isLocalUrl(messageContent.mUrl)) {
            IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
            return;
        }

        // The timer is ended, with an uploadType dimension, only in onUploadFinished; on failure
        // only the failure rate is committed.
        final StatisticsTools.TimingStatistics statistics = StatisticsTools.getTimingStatistics("Upload");
        statistics.start();

        UploadObserver observer = new UploadObserver() {
            @Override
            public void updateUploadProgress(String requestId, int totalSize, int uploadedSize, int progress) {
                message.mSendProgress = progress;
                // Progress 100 is held back here and reported by onUploadFinished after the URL is
                // rewritten and cached. Example: 37 sets mSendProgress to 37 and calls onProgress
                // with 37, while 100 only sets mSendProgress.
                if (progress < 100 && callback != null) {
                    callback.onProgress(message, progress);
                }
            }

            @Override
            public void onUploadFinished(String requestId, String mediaId) {
                TraceUtil.logInfo("[TAG] MsgSender uploadOne finish", "Upload suc");
                StatisticsTools.commitRateSuccess("Upload", "File");
                Map<String, String> dimensions = new HashMap<>();
                dimensions.put("uploadType", "file");
                statistics.end(dimensions);
                try {
                    // If the media id cannot be converted, the message is not sent and the
                    // callback gets 101005 even though the upload itself finished.
                    String url = MediaIdManager.transferToHttpUrl(mediaId);
                    messageContent.mUrl = url;
                } catch (MediaIdEncodingException e) {
                    Log.e(TAG, "transfer mediaid to url failed");
                    if (callback != null) {
                        callback.onException("101005", "UPLOAD_ERR");
                    }
                    return;
                }

                String cid = message.conversation().conversationId();
                // The cache gets the content with the remote URL before the send, so the stored
                // message matches the one sent.
                IMModule.getInstance().getMessageCache().updateMessageContent(cid, message, messageContent);

                if (callback != null) {
                    callback.onProgress(message, 100);
                }

                // The same callback is passed on, so the RPC result reaches the caller that
                // started the upload.
                IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
            }

            @Override
            public void onUploadFail(String requestId, int errCode, String errMsg) {
                TraceUtil.logError("[TAG] MsgSender uploadOne fail", "Upload err " + errCode + " " + errMsg);
                StatisticsTools.commitRateFailure("Upload", "File", errCode + "", "");
                if (callback != null) {
                    callback.onException("101005", "UPLOAD_ERR");
                }
            }
        };

        UploadService.getInstance().doUploadFile(messageContent.mUrl, observer);
    }

    /**
     * Streaming variant: it needs media content and a non-null mController, and otherwise returns
     * without notifying the callback.
     */
    static public void uploadMediaStream(final MessageImpl message, final Callback<MessageImpl> callback) {
        TraceUtil.logInfo("[TAG] MsgSender", "start uploadStream");

        final AudioStreamControllerImpl controller = message.mController;

        if (!(message.mMessageContent instanceof MessageContentImpl.MediaContentImpl) || controller == null) {
            return;
        }

        final MessageContentImpl.MediaContentImpl messageContent = (MessageContentImpl.MediaContentImpl) message.mMessageContent;

        if (!Utils.isLocalUrl(messageContent.mUrl)) {
            IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
            return;
        }

        final StatisticsTools.TimingStatistics statistics = StatisticsTools.getTimingStatistics("Upload");
        statistics.start();

        UploadObserver observer = new UploadObserver() {
            @Override
            public void updateUploadProgress(String requestId, int totalSize, int uploadedSize, int progress) {
                message.mSendProgress = progress;
                if (progress < 100 && callback != null) {
                    callback.onProgress(message, progress);
                }
            }

            @Override
            public void onUploadFinished(String requestId, String mediaId) {
                TraceUtil.logInfo("[TAG] MsgSender uploadStream finish", "Upload suc");

                StatisticsTools.commitRateSuccess("Upload", "Stream");
                Map<String, String> dimensions = new HashMap<>();
                dimensions.put("uploadType", "stream");
                statistics.end(dimensions);

                try {
                    String url = MediaIdManager.transferToHttpUrl(mediaId);
                    messageContent.mUrl = url;
                } catch (MediaIdEncodingException e) {
                    Log.e(TAG, "transfer mediaid to url failed");
                    if (callback != null) {
                        // The controller state picks the code: 101010 CANCELED_ERR if canceled,
                        // otherwise 101005 UPLOAD_ERR.
                        if (controller.getState() == 2) {
                            callback.onException("101010", "CANCELED_ERR");
                        } else {
                            callback.onException("101005", "UPLOAD_ERR");
                        }
                    }
                    return;
                }

                // state 2: the stream was canceled
                if (controller.getState() == 2) {
                    if (callback != null) {
                        callback.onException("101010", "CANCELED_ERR");
                    }
                } else {
                    // Only when the stream was not canceled are the cache updated and the message
                    // sent; a canceled stream ends with CANCELED_ERR even after a finished upload.
                    String cid = message.conversation().conversationId();
                    IMModule.getInstance().getMessageCache().updateMessageContent(cid, message, messageContent);

                    if (callback != null) {
                        callback.onProgress(message, 100);
                    }

                    IMModule.getInstance().getMessageRpc().sendMessage(message, callback);
                }
            }

            @Override
            public void onUploadFail(String requestId, int errCode, String errMsg) {
                TraceUtil.logError("[TAG] MsgSender uploadStream fail", "Upload err " + errCode + " " + errMsg);
                StatisticsTools.commitRateFailure("Upload", "Stream", errCode + "", "");
                if (callback != null) {
                    // A failure that arrives after cancellation is reported as a cancel, not as an
                    // upload error.
                    if (controller.getState() == 2) {
                        callback.onException("101010", "CANCELED_ERR");
                    } else {
                        callback.onException("101005", "UPLOAD_ERR");
                    }
                }

            }
        };

        // Starts the streaming upload and stores the handle returned by doUploadStreamingFile in
        // the same controller whose state the observer checks.
        controller.setUploadController(UploadService.getInstance().doUploadStreamingFile(messageContent.mUrl, observer));
    }
}
