/*
 * Runs a template preload over the whole list of a load. It reaches the adapter through the
 * CampaignLoadListener's controller and gives itself to a TplPreloadListener, which receives the
 * result.
 */
package com.mbridge.msdk.reward.controller;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posted by CampaignLoadListener when the campaigns finish loading after the template resources.
 */
class TplPreloadTask implements Runnable {

    final CampaignLoadListener loadListener;
    final String requestId;
    final String placementId;
    final String unitId;
    final CopyOnWriteArrayList<CampaignEx> campaigns;

    TplPreloadTask(CampaignLoadListener loadListener, String requestId, String placementId, String unitId, CopyOnWriteArrayList<CampaignEx> campaigns) {
        this.loadListener = loadListener;
        this.requestId = requestId;
        this.placementId = placementId;
        this.unitId = unitId;
        this.campaigns = campaigns;
    }

    @Override
    public void run() {
        // preload skips templates that are already cached, so templates fetched earlier in this
        // load aren't downloaded again.
        loadListener.controller.adapter.preload(placementId, unitId, requestId, campaigns, new TplPreloadListener(this));
    }
}
