/*
 * Preloads the templates of the list held by its TplResourceLoadListener, reaches the adapter
 * through that listener's controller, and hands itself to a TplResourceReadyListener for the
 * result.
 */
package com.mbridge.msdk.reward.controller;

/**
 * Posted by TplResourceLoadListener when the template resources finish loading after the
 * campaigns.
 */
class TplResourceReadyTask implements Runnable {

    final TplResourceLoadListener loadListener;
    final String requestId;
    final String placementId;
    final String unitId;

    TplResourceReadyTask(TplResourceLoadListener loadListener, String requestId, String placementId, String unitId) {
        this.loadListener = loadListener;
        this.requestId = requestId;
        this.placementId = placementId;
        this.unitId = unitId;
    }

    @Override
    public void run() {
        // Unlike the other tasks, it keeps no list of its own and reads the listener's list.
        loadListener.controller.adapter.preload(placementId, unitId, requestId, loadListener.campaigns, new TplResourceReadyListener(this));
    }
}
