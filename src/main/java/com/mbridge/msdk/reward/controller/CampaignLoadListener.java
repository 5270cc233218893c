/*
 * Turns the result of a campaign load into one success or error report to the reward video
 * controller's listener. For non-template loads, a campaign with a template URL lacking "cmpt=1"
 * has a CampaignPreloadTask posted to the controller's handler, and any other campaign runs the
 * ReadyChecker at once. For template loads, TplPreloadTask is posted only when template resources
 * have already loaded. Flags on the controller (campaignLoaded, tplLoaded, tplReadyPosted,
 * successNotified, errorNotified) coordinate this class with TplResourceLoadListener and the
 * preload listeners. The successNotified and errorNotified checks stop repeat callbacks from
 * notifying the listener twice while those flags stay set.
 */
package com.mbridge.msdk.reward.controller;

import android.text.TextUtils;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.error.ErrorFactory;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.foundation.same.report.metrics.MetricsManager;
import com.mbridge.msdk.foundation.same.report.metrics.ReportMetrics;
import com.mbridge.msdk.foundation.tools.LogUtils;
import com.mbridge.msdk.reward.adapter.ReadyChecker;
import com.mbridge.msdk.reward.adapter.RewardLoadAdapter.CampaignLoadCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries the load context that the preload tasks and their listeners read back through this
 * instance: the controller, readiness checker, template flag and ad type.
 */
class CampaignLoadListener implements CampaignLoadCallback {

    final RewardVideoController controller;
    final CampaignEx campaign;
    final boolean isTpl;
    final ReadyChecker readyChecker;
    final int adType;
    /**
     * Not final, because the preload listeners assign a new ReportMetrics here when it is null, so
     * later callbacks reuse that same object.
     */
    ReportMetrics reportMetrics;

    CampaignLoadListener(RewardVideoController controller, CampaignEx campaign, boolean isTpl, ReadyChecker readyChecker, int adType) {
        this.controller = controller;
        this.campaign = campaign;
        this.isTpl = isTpl;
        this.readyChecker = readyChecker;
        this.adType = adType;
        // Looked up by the campaign's local request id; it stays null when nothing is registered,
        // and the failure paths then create one lazily.
        reportMetrics = MetricsManager.getInstance().getMetricsMap().get(campaign.getLocalRequestId());
    }

    @Override
    public void onCampaignsLoaded(String placementId, String unitId, String requestId, CopyOnWriteArrayList<CampaignEx> campaigns) {
        // Set before branching so that TplResourceLoadListener.onTemplateLoaded can see campaigns
        // are present and post the ready check itself if templates finish later.
        controller.campaignLoaded = true;
        if (!isTpl) {
            for (CampaignEx ex : campaigns) {
                // Templates without "cmpt=1" are preloaded first; readiness is checked once that finishes
                if (ex != null && ex.getRewardTemplateMode() != null && !TextUtils.isEmpty(ex.getRewardTemplateMode().getTemplateUrl()) && !ex.getRewardTemplateMode().getTemplateUrl().contains("cmpt=1") && controller.handler != null) {
                    // The continue skips the immediate readiness check for this campaign;
                    // CampaignPreloadListener runs it once the preload reports back, and each
                    // matching campaign posts its own task.
                    controller.handler.post(new CampaignPreloadTask(this, ex, campaigns, placementId, unitId, requestId));
                    continue;
                }
                // The whole campaign list, not just this campaign, is passed to isReady.
                if (readyChecker != null && readyChecker.isReady(campaigns, isTpl, adType)) {
                    if (controller.listener != null && !controller.successNotified) {
                        controller.successNotified = true;
                        LogUtils.log("RewardVideoController", "Cache onVideoLoadSuccessForCache");
                        // Campaigns are cached before the listener is told of success, so they are
                        // stored by the time onVideoLoadSuccess runs.
                        controller.cacheCampaigns(campaigns);
                        if (reportMetrics != null) {
                            reportMetrics.setCampaigns(campaigns);
                        }
                        controller.listener.onVideoLoadSuccess(placementId, unitId, reportMetrics);
                    }
                } else {
                    // The failure is recorded even when there is no listener or an error was
                    // already reported.
                    RewardVideoController.recordFailure(controller, unitId, controller.adUnitKey);
                    if (controller.listener != null) {
                        if (!controller.errorNotified) {
                            controller.errorNotified = true;
                            LoadError error = ErrorFactory.create(880015, "errorCode: " + 3503 + " errorMessage: " + "have no temp but isReady false");
                            if (reportMetrics == null) {
                                reportMetrics = new ReportMetrics();
                            }
                            // The error report carries the controller's campaignList rather than
                            // the list delivered to this callback.
                            reportMetrics.setCampaigns(controller.campaignList);
                            reportMetrics.setError(error);
                            controller.listener.report(error, reportMetrics);
                        }
                    }
                }
            }
        } else if (controller.tplLoaded && !controller.tplReadyPosted && controller.handler != null) {
            // Template resources are already loaded; post the ready check only once
            controller.tplReadyPosted = true;
            // If templates are not loaded yet, nothing is posted here; TplResourceLoadListener
            // posts TplResourceReadyTask later. Whichever path sets tplReadyPosted first stops the
            // other from posting.
            controller.handler.post(new TplPreloadTask(this, requestId, placementId, unitId, campaigns));
        }
    }

    @Override
    public void onCampaignsLoadFailed(CopyOnWriteArrayList<CampaignEx> campaigns, LoadError exception) {
        // Cleared so that a later template completion does not post a ready check for campaigns
        // that failed.
        controller.campaignLoaded = false;
        RewardVideoController.recordFailure(controller, controller.unitId, controller.adUnitKey);
        if (controller.listener != null && !controller.errorNotified) {
            controller.errorNotified = true;
            if (reportMetrics == null) {
                reportMetrics = new ReportMetrics();
            }
            reportMetrics.setCampaigns(campaigns);

            if (exception != null) {
                // The caller's message is replaced with one carrying 3201; a null exception is
                // still passed through to report.
                exception.setMessage("errorCode: " + 3201 + " errorMessage: " + "campaign resource download failed");
            }
            reportMetrics.setError(exception);
            controller.listener.report(exception, reportMetrics);
        }
    }
}
