/*
 * Receives the outcome of the template resource download that runs alongside the campaign load. On
 * success it sets tplLoaded. If CampaignLoadListener has already set campaignLoaded, it posts one
 * TplResourceReadyTask, guarded by the shared tplReadyPosted flag. On failure it records the
 * failure, clears tplLoaded and reports the error once through the controller's errorNotified
 * guard.
 */
package com.mbridge.msdk.reward.controller;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.foundation.same.report.metrics.MetricsManager;
import com.mbridge.msdk.foundation.same.report.metrics.ReportMetrics;
import com.mbridge.msdk.reward.adapter.ReadyChecker;
import com.mbridge.msdk.reward.adapter.RewardLoadAdapter.TemplateLoadCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the campaign list and readiness context that TplResourceReadyListener reads back through
 * its task once the ready-check preload finishes.
 */
class TplResourceLoadListener implements TemplateLoadCallback {

    final RewardVideoController controller;
    final CampaignEx campaign;
    final CopyOnWriteArrayList<CampaignEx> campaigns;
    final ReadyChecker readyChecker;
    final boolean isTpl;
    final int adType;
    ReportMetrics reportMetrics;

    TplResourceLoadListener(RewardVideoController controller, CampaignEx campaign, CopyOnWriteArrayList<CampaignEx> campaigns, ReadyChecker readyChecker, boolean isTpl, int adType) {
        this.controller = controller;
        this.campaign = campaign;
        this.campaigns = campaigns;
        this.readyChecker = readyChecker;
        this.isTpl = isTpl;
        this.adType = adType;
        reportMetrics = MetricsManager.getInstance().getMetricsMap().get(campaign.getLocalRequestId());
    }

    @Override
    public void onTemplateLoaded(String placementId, String unitId, String requestId, String videoUrl) {
        // Set before the check, so if campaigns arrive later, CampaignLoadListener sees it and
        // posts TplPreloadTask instead.
        controller.tplLoaded = true;
        // Campaigns are already loaded; post the ready check only once
        if (controller.campaignLoaded && !controller.tplReadyPosted && controller.handler != null) {
            controller.tplReadyPosted = true;
            controller.handler.post(new TplResourceReadyTask(this, requestId, placementId, unitId));
        }
    }

    @Override
    public void onTemplateLoadFailed(String placementId, String unitId, LoadError exception) {
        String cmpAdUnitId = "";
        if (exception != null) {
            // The unit id given to recordFailure comes from the exception's request parameters,
            // not from the callback's unitId argument.
            cmpAdUnitId = exception.getRequestParams().getUnitId();
            exception.setMessage("errorCode: " + 3203 + " errorMessage: " + "tpl temp resource download failed");
        }
        RewardVideoController.recordFailure(controller, cmpAdUnitId, controller.adUnitKey);
        if (reportMetrics == null) {
            reportMetrics = new ReportMetrics();
        }
        // The metrics are filled in whether or not a report follows, so they hold this error even
        // when errorNotified was already set.
        reportMetrics.setError(exception);
        reportMetrics.setCampaigns(campaigns);
        // Cleared so that a later campaign load does not post a ready check for templates that
        // failed.
        controller.tplLoaded = false;
        if (controller.listener != null && !controller.errorNotified) {
            controller.errorNotified = true;
            controller.listener.report(exception, reportMetrics);
        }
    }
}
