/*
 * Carries one campaign and the ids of its load to a later run. There it asks the controller's
 * adapter to preload just that campaign's template, and passes itself to a CampaignPreloadListener
 * for the outcome. The whole list travels along, but preload never receives it.
 */
package com.mbridge.msdk.reward.controller;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posted by CampaignLoadListener for a campaign whose template is preloaded before the list's
 * readiness is checked.
 */
class CampaignPreloadTask implements Runnable {

    final CampaignLoadListener loadListener;
    final CampaignEx campaign;
    final CopyOnWriteArrayList<CampaignEx> campaigns;
    final String placementId;
    final String unitId;
    final String requestId;

    CampaignPreloadTask(CampaignLoadListener loadListener, CampaignEx campaign, CopyOnWriteArrayList<CampaignEx> campaigns, String placementId, String unitId, String requestId) {
        this.loadListener = loadListener;
        this.campaign = campaign;
        this.campaigns = campaigns;
        this.placementId = placementId;
        this.unitId = unitId;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // singletonList limits the preload to this one campaign; since the task is handed to the
        // listener, its list and ids stay reachable from there.
        loadListener.controller.adapter.preload(placementId, unitId, requestId, Collections.singletonList(campaign), new CampaignPreloadListener(this));
    }
}
