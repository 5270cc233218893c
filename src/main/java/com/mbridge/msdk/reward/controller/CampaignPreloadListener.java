/*
 * Handles the result of a template preload that CampaignLoadListener posted for a single
 * non-template campaign. On success it reruns the ReadyChecker over the full campaign list held by
 * the task. It then either caches the campaigns and reports success, or reports an error with code
 * 880015 and a message carrying 3502. On failure it records the failure and reports the preload
 * error with its message replaced. The controller, checker, ad type and metrics are all reached
 * through task.loadListener, so any metrics object created here is stored back on that
 * CampaignLoadListener and shared with its other callbacks.
 */
package com.mbridge.msdk.reward.controller;

import com.mbridge.msdk.foundation.error.ErrorFactory;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.foundation.same.report.metrics.ReportMetrics;
import com.mbridge.msdk.reward.adapter.ReadyChecker;
import com.mbridge.msdk.reward.adapter.RewardLoadAdapter.TemplatePreloadCallback;
import com.mbridge.msdk.videocommon.preload.PreloadResult;

class CampaignPreloadListener implements TemplatePreloadCallback {

    final CampaignPreloadTask task;

    CampaignPreloadListener(CampaignPreloadTask task) {
        this.task = task;
    }

    @Override
    public void onPreloadSuccess(String requestId, String placementId, String unitId, String message1, String message2, PreloadResult info) {
        CampaignLoadListener loadListener = task.loadListener;
        ReadyChecker readyChecker = loadListener.readyChecker;
        // The check uses the isTpl and adType of the originating CampaignLoadListener and the list
        // captured in the task, not values passed to this callback.
        if (readyChecker != null && readyChecker.isReady(task.campaigns, loadListener.isTpl, loadListener.adType)) {
            RewardVideoController controller = loadListener.controller;
            if (controller.listener != null && !controller.successNotified) {
                controller.successNotified = true;
                controller.cacheCampaigns(task.campaigns);
                controller.listener.onVideoLoadSuccess(placementId, unitId, loadListener.reportMetrics);
            }
        } else {
            RewardVideoController controller = loadListener.controller;
            // The failure is recorded before the listener check, so it is counted even when no
            // report is sent.
            RewardVideoController.recordFailure(controller, unitId, controller.adUnitKey);
            if (controller.listener != null && !controller.errorNotified) {
                controller.errorNotified = true;
                LoadError error = ErrorFactory.create(880015, "errorCode: " + 3502 + " errorMessage: " + "temp preload success but isReady false");
                if (loadListener.reportMetrics == null) {
                    loadListener.reportMetrics = new ReportMetrics();
                }
                loadListener.reportMetrics.setCampaigns(task.campaigns);
                loadListener.reportMetrics.setError(error);
                controller.listener.report(error, loadListener.reportMetrics);
            }
        }
    }

    @Override
    public void onPreloadFailed(String placementId, String unitId, String requestId, PreloadResult info, LoadError error) {
        CampaignLoadListener loadListener = task.loadListener;
        RewardVideoController controller = loadListener.controller;
        // The unit id comes from the task rather than from the callback's unitId argument.
        RewardVideoController.recordFailure(controller, task.unitId, controller.adUnitKey);
        if (controller.listener != null && !controller.errorNotified) {
            controller.errorNotified = true;
            error.setMessage("errorCode: " + 3301 + " errorMessage: " + "temp preload failed");
            if (loadListener.reportMetrics == null) {
                loadListener.reportMetrics = new ReportMetrics();
            }
            // The failure report carries the controller's campaignList, not the task's list.
            loadListener.reportMetrics.setCampaigns(controller.campaignList);
            loadListener.reportMetrics.setError(error);
            controller.listener.report(error, loadListener.reportMetrics);
        }
    }
}
