/*
 * Handles the result of the ready-check preload posted as TplResourceReadyTask.
 * TplResourceLoadListener posts that task when template resources finish after the campaigns have
 * loaded. All state comes from the TplResourceLoadListener held by the task: the campaign list,
 * readiness checker, template flag, ad type and metrics. A successful preload that passes the
 * readiness check caches the campaigns and reports success once. One that fails the check records
 * the failure and reports an 880015 error carrying 3505. A failed preload records the failure and
 * reports the incoming error with its message replaced by one carrying 3303.
 */
package com.mbridge.msdk.reward.controller;

import com.mbridge.msdk.foundation.error.ErrorFactory;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.foundation.same.report.metrics.ReportMetrics;
import com.mbridge.msdk.foundation.tools.LogUtils;
import com.mbridge.msdk.reward.adapter.ReadyChecker;
import com.mbridge.msdk.reward.adapter.RewardLoadAdapter.TemplatePreloadCallback;
import com.mbridge.msdk.videocommon.preload.PreloadResult;

class TplResourceReadyListener implements TemplatePreloadCallback {

    final TplResourceReadyTask task;

    TplResourceReadyListener(TplResourceReadyTask task) {
        this.task = task;
    }

    @Override
    public void onPreloadSuccess(String requestId, String placementId, String unitId, String message1, String message2, PreloadResult info) {
        TplResourceLoadListener loadListener = task.loadListener;
        ReadyChecker readyChecker = loadListener.readyChecker;

        // Readiness is judged on the campaign list captured when the template load started, not on
        // anything passed to this callback.
        if (readyChecker != null && readyChecker.isReady(loadListener.campaigns, loadListener.isTpl, loadListener.adType)) {
            RewardVideoController controller = loadListener.controller;
            if (controller.listener != null && !controller.successNotified) {
                controller.successNotified = true;
                LogUtils.log("RewardVideoController", "Cache onVideoLoadSuccess");
                controller.cacheCampaigns(loadListener.campaigns);
                // Success never creates metrics, so the listener may receive null when none were
                // registered for the request id.
                if (loadListener.reportMetrics != null) {
                    loadListener.reportMetrics.setCampaigns(loadListener.campaigns);
                }
                controller.listener.onVideoLoadSuccess(placementId, unitId, loadListener.reportMetrics);
            }
        } else {
            RewardVideoController controller = loadListener.controller;
            // The failure is recorded before the guard, so it is counted even if another path
            // already reported an error.
            RewardVideoController.recordFailure(controller, unitId, controller.adUnitKey);
            if (controller.listener != null && !controller.errorNotified) {
                controller.errorNotified = true;
                LoadError error = ErrorFactory.create(880015, "errorCode: " + 3505 + " errorMessage: " + "tpl temp preload success but isReady false");
                if (loadListener.reportMetrics == null) {
                    loadListener.reportMetrics = new ReportMetrics();
                }
                loadListener.reportMetrics.setCampaigns(loadListener.campaigns);
                loadListener.reportMetrics.setError(error);
                controller.listener.report(error, loadListener.reportMetrics);
            }
        }
    }

    @Override
    public void onPreloadFailed(String placementId, String unitId, String requestId, PreloadResult info, LoadError error) {
        TplResourceLoadListener loadListener = task.loadListener;
        RewardVideoController controller = loadListener.controller;
        // The unit id comes from the task, while the success path uses the callback's unitId.
        RewardVideoController.recordFailure(controller, task.unitId, controller.adUnitKey);
        if (controller.listener != null && !controller.errorNotified) {
            controller.errorNotified = true;

            if (error != null) {
                error.setMessage("errorCode: " + 3303 + " errorMessage: " + "tpl temp preload failed");
            }

            // A metrics object created here is stored on the TplResourceLoadListener, so its later
            // callbacks reuse it instead of allocating another.
            if (loadListener.reportMetrics == null) {
                loadListener.reportMetrics = new ReportMetrics();
            }
            loadListener.reportMetrics.setCampaigns(loadListener.campaigns);
            loadListener.reportMetrics.setError(error);
            controller.listener.report(error, loadListener.reportMetrics);
        }
    }
}
