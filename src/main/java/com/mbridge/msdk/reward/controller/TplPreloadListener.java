/*
 * Handles the result of the ready-check preload posted as TplPreloadTask. CampaignLoadListener
 * posts that task for template loads when template resources finished before the campaigns. A
 * successful preload runs the ReadyChecker over the task's campaign list. If the list is ready and
 * no success was sent yet, the campaigns are cached, the metrics are updated and the listener is
 * told of success. Otherwise the failure is recorded and an 880015 error carrying 3504 is
 * reported. A failed preload records the failure and reports the incoming error with its message
 * replaced by one carrying 3302. State flows through task.loadListener, whose reportMetrics field
 * is created here on demand and reused by later callbacks.
 */
package com.mbridge.msdk.reward.controller;

import com.mbridge.msdk.foundation.error.ErrorFactory;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.foundation.same.report.metrics.ReportMetrics;
import com.mbridge.msdk.foundation.tools.LogUtils;
import com.mbridge.msdk.reward.adapter.ReadyChecker;
import com.mbridge.msdk.reward.adapter.RewardLoadAdapter.TemplatePreloadCallback;
import com.mbridge.msdk.videocommon.preload.PreloadResult;

class TplPreloadListener implements TemplatePreloadCallback {

    final TplPreloadTask task;

    TplPreloadListener(TplPreloadTask task) {
        this.task = task;
    }

    @Override
    public void onPreloadSuccess(String requestId, String placementId, String unitId, String message1, String message2, PreloadResult info) {
        CampaignLoadListener loadListener = task.loadListener;
        ReadyChecker readyChecker = loadListener.readyChecker;
        // isTpl and adType come from the CampaignLoadListener that posted the task, so the check
        // matches the original load request.
        if (readyChecker != null && readyChecker.isReady(task.campaigns, loadListener.isTpl, loadListener.adType)) {
            RewardVideoController controller = loadListener.controller;
            if (controller.listener != null && !controller.successNotified) {
                controller.successNotified = true;
                LogUtils.log("RewardVideoController", "Cache onVideoLoadSuccessForCache");
                controller.cacheCampaigns(task.campaigns);
                // On success, metrics are only filled in when they already exist; no new object is
                // made, so the listener may receive null.
                if (loadListener.reportMetrics != null) {
                    loadListener.reportMetrics.setCampaigns(task.campaigns);
                }
                controller.listener.onVideoLoadSuccess(placementId, unitId, loadListener.reportMetrics);
            }
        } else {
            RewardVideoController controller = loadListener.controller;
            // The unitId is the one passed to this callback, while onPreloadFailed uses the unit
            // id stored in the task.
            RewardVideoController.recordFailure(controller, unitId, controller.adUnitKey);
            if (controller.listener != null && !controller.errorNotified) {
                controller.errorNotified = true;
                LoadError error = ErrorFactory.create(880015, "errorCode: " + 3504 + " errorMessage: " + "tpl temp preload success but isReady false");
                if (loadListener.reportMetrics == null) {
                    loadListener.reportMetrics = new ReportMetrics();
                }
                loadListener.reportMetrics.setError(error);
                loadListener.reportMetrics.setCampaigns(task.campaigns);
                controller.listener.report(error, loadListener.reportMetrics);
            }
        }
    }

    @Override
    public void onPreloadFailed(String placementId, String unitId, String requestId, PreloadResult info, LoadError error) {
        CampaignLoadListener loadListener = task.loadListener;
        RewardVideoController controller = loadListener.controller;
        // The failure is recorded even when the listener is absent or errorNotified is already
        // set.
        RewardVideoController.recordFailure(controller, task.unitId, controller.adUnitKey);
        if (controller.listener != null && !controller.errorNotified) {
            controller.errorNotified = true;
            // A null error skips the message rewrite but is still stored in the metrics and passed
            // to report.
            if (error != null) {
                error.setMessage("errorCode: " + 3302 + " errorMessage: " + "tpl preload failed");
            }

            if (loadListener.reportMetrics == null) {
                loadListener.reportMetrics = new ReportMetrics();
            }
            loadListener.reportMetrics.setCampaigns(task.campaigns);
            loadListener.reportMetrics.setError(error);
            controller.listener.report(error, loadListener.reportMetrics);
        }
    }
}
