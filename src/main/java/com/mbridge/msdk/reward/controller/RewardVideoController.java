package com.mbridge.msdk.reward.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.error.ErrorFactory;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.foundation.same.report.metrics.MetricsManager;
import com.mbridge.msdk.foundation.same.report.metrics.ReportMetrics;
import com.mbridge.msdk.reward.adapter.RewardLoadAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the reward video of one placement and unit. The caller creates it with the ad server's
 * base URL (a folder URL ending in "/", which answers "unitId.json") and calls load(); the
 * listener then hears, on the main thread, one success or one error.
 */
public class RewardVideoController {

    public interface RewardVideoListener {

        void onVideoLoadSuccess(String placementId, String unitId, ReportMetrics metrics);

        void report(LoadError error, ReportMetrics metrics);
    }

    /** The ad type handed to the ready check; no readiness rule reads it. */
    static final int AD_TYPE = 1;

    final Handler handler = new Handler(Looper.getMainLooper());
    final RewardLoadAdapter adapter;
    final RewardVideoListener listener;
    final String baseUrl;
    final String placementId;
    final String unitId;
    final String adUnitKey;
    /** Failures counted by "adUnitKey:unitId". */
    final Map<String, Integer> failures = new HashMap<>();
    List<CampaignEx> campaignList;
    boolean campaignLoaded;
    boolean tplLoaded;
    boolean tplReadyPosted;
    boolean successNotified;
    boolean errorNotified;

    public RewardVideoController(Context context, String baseUrl, String placementId, String unitId, RewardVideoListener listener) {
        this.adapter = new RewardLoadAdapter(context, handler);
        this.listener = listener;
        this.baseUrl = baseUrl;
        this.placementId = placementId;
        this.unitId = unitId;
        this.adUnitKey = placementId + "_" + unitId;
    }

    /** Starts a new load. Call it on the main thread, where the listeners share these flags. */
    public void load() {
        campaignLoaded = false;
        tplLoaded = false;
        tplReadyPosted = false;
        successNotified = false;
        errorNotified = false;
        new Thread(this::request).start();
    }

    /**
     * Asks the ad server for the unit's campaigns and has the adapter load their videos and, in
     * template mode, their templates at the same time.
     */
    private void request() {
        try {
            URL url = new URL(new URL(baseUrl), unitId + ".json");
            JSONObject response;
            try (InputStream in = url.openStream()) {
                response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String requestId = UUID.randomUUID().toString();
            CopyOnWriteArrayList<CampaignEx> campaigns = new CopyOnWriteArrayList<>();
            JSONArray items = response.getJSONArray("campaigns");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String template = item.optString("template", null);
                campaigns.add(new CampaignEx(requestId, new URL(url, item.getString("video")).toString(),
                        template == null ? null : new CampaignEx.RewardTemplateMode(new URL(url, template).toString())));
            }
            boolean isTpl = response.optBoolean("templateMode");
            MetricsManager.getInstance().getMetricsMap().put(requestId, new ReportMetrics());
            CampaignLoadListener campaignLoadListener = new CampaignLoadListener(this, campaigns.get(0), isTpl, adapter, AD_TYPE);
            if (isTpl) {
                adapter.loadTemplates(placementId, unitId, requestId, campaigns, new TplResourceLoadListener(this, campaigns.get(0), campaigns, adapter, true, AD_TYPE));
            }
            adapter.loadCampaigns(placementId, unitId, requestId, campaigns, campaignLoadListener);
        } catch (Exception e) {
            handler.post(() -> {
                if (listener != null && !errorNotified) {
                    errorNotified = true;
                    listener.report(ErrorFactory.create(880001, "ad request failed: " + e), new ReportMetrics());
                }
            });
        }
    }

    void cacheCampaigns(List<CampaignEx> campaigns) {
        campaignList = campaigns;
    }

    static void recordFailure(RewardVideoController controller, String unitId, String adUnitKey) {
        controller.failures.merge(adUnitKey + ":" + unitId, 1, Integer::sum);
    }
}
