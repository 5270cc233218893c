/*
 * Turns each kind of load into one download job: loadCampaigns fetches videos, loadTemplates
 * fetches templates, and preload fetches only the templates not yet cached. All three go through
 * download, which reports a single LoadError (null on success) that each method maps to its
 * callback. The only state that jobs share is the set of files in the cache directory, each named
 * by a UUID built from its URL, and isReady reads those same files back. Jobs don't wait for one
 * another, so when videos and templates load together, their callbacks can reach the handler in
 * either order.
 */
package com.mbridge.msdk.reward.adapter;

import android.content.Context;
import android.os.Handler;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.error.ErrorFactory;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.videocommon.preload.PreloadResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Downloads a unit's videos and templates into the app's cache through java.net.URL, each job on
 * a worker thread of its own, and hands each result to its callback on the given handler. It is
 * also the ready check: a list is ready when it holds campaigns and each has its video in the
 * cache and, in template mode, its template too.
 */
public class RewardLoadAdapter implements ReadyChecker {

    /**
     * Both methods get back the same list instance that was passed to loadCampaigns, whether the
     * load succeeded or failed.
     */
    public interface CampaignLoadCallback {

        void onCampaignsLoaded(String placementId, String unitId, String requestId, CopyOnWriteArrayList<CampaignEx> campaigns);

        void onCampaignsLoadFailed(CopyOnWriteArrayList<CampaignEx> campaigns, LoadError exception);
    }

    /**
     * From this adapter onTemplateLoaded always gets a null videoUrl, and on failure the error
     * already carries the unit id.
     */
    public interface TemplateLoadCallback {

        void onTemplateLoaded(String placementId, String unitId, String requestId, String videoUrl);

        void onTemplateLoadFailed(String placementId, String unitId, LoadError exception);
    }

    /**
     * preload passes null for both message strings and a new, empty PreloadResult on every call.
     */
    public interface TemplatePreloadCallback {

        void onPreloadSuccess(String requestId, String placementId, String unitId, String message1, String message2, PreloadResult info);

        void onPreloadFailed(String placementId, String unitId, String requestId, PreloadResult info, LoadError error);
    }

    private final File cacheDir;
    private final Handler handler;

    /**
     * getCacheDir is read once, so every download and ready check of this adapter uses the same
     * folder.
     */
    public RewardLoadAdapter(Context context, Handler handler) {
        this.cacheDir = context.getCacheDir();
        this.handler = handler;
    }

    public void loadCampaigns(String placementId, String unitId, String requestId, CopyOnWriteArrayList<CampaignEx> campaigns, CampaignLoadCallback callback) {
        download(campaigns, false, false, error -> {
            if (error == null) {
                callback.onCampaignsLoaded(placementId, unitId, requestId, campaigns);
            } else {
                callback.onCampaignsLoadFailed(campaigns, error);
            }
        });
    }

    public void loadTemplates(String placementId, String unitId, String requestId, List<CampaignEx> campaigns, TemplateLoadCallback callback) {
        download(campaigns, true, false, error -> {
            if (error == null) {
                callback.onTemplateLoaded(placementId, unitId, requestId, null);
            } else {
                // Only the template path stamps the unit id onto the error; campaign failures pass
                // on the error exactly as download built it.
                error.getRequestParams().setUnitId(unitId);
                callback.onTemplateLoadFailed(placementId, unitId, error);
            }
        });
    }

    /** Downloads the templates of the list that the cache doesn't hold yet. */
    public void preload(String placementId, String unitId, String requestId, List<CampaignEx> campaigns, TemplatePreloadCallback callback) {
        // missingOnly is true, so cached templates are skipped: a list whose templates are all
        // cached, or that has none, succeeds without touching the network.
        download(campaigns, true, true, error -> {
            if (error == null) {
                callback.onPreloadSuccess(requestId, placementId, unitId, null, null, new PreloadResult());
            } else {
                callback.onPreloadFailed(placementId, unitId, requestId, new PreloadResult(), error);
            }
        });
    }

    @Override
    public boolean isReady(List<CampaignEx> campaigns, boolean isTpl, int adType) {
        // A null or empty list is never ready, even though nothing in it is missing.
        if (campaigns == null || campaigns.isEmpty()) {
            return false;
        }
        for (CampaignEx campaign : campaigns) {
            // && binds tighter than ||, so templates are checked only when isTpl is true. A
            // campaign without a template then yields a null URL, which isCached treats as
            // missing. Example: with isTpl false, a cached video and no template give ready; with
            // isTpl true, the same campaign is not ready.
            if (!isCached(campaign.getVideoUrl()) || isTpl && !isCached(templateUrl(campaign))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call starts its own thread. The loop stops at the first failed URL, so later campaigns
     * are not fetched, and it reports null when every URL was either fetched or skipped. Null URLs
     * are skipped in both modes, so a campaign with no template never fails a template load.
     */
    private void download(List<CampaignEx> campaigns, boolean templates, boolean missingOnly, Consumer<LoadError> result) {
        new Thread(() -> {
            LoadError error = null;
            for (CampaignEx campaign : campaigns) {
                String url = templates ? templateUrl(campaign) : campaign.getVideoUrl();
                if (url == null || missingOnly && isCached(url)) {
                    continue;
                }
                try (InputStream in = new URL(url).openStream()) {
                    // REPLACE_EXISTING lets a later load overwrite a file already cached under the
                    // same name.
                    Files.copy(in, cacheFile(url).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    cacheFile(url).delete(); // a part download must not count as cached
                    // Every download failure gets code 880010, and the message names the URL that
                    // failed.
                    error = ErrorFactory.create(880010, "download failed: " + url);
                    break;
                }
            }
            // Copied into an effectively final local because the lambda below can't capture error,
            // which the loop reassigns.
            LoadError loadError = error;
            // The result reaches its consumer only through this post, so callbacks run on the
            // handler's thread and never on the worker.
            handler.post(() -> result.accept(loadError));
        }).start();
    }

    private static String templateUrl(CampaignEx campaign) {
        return campaign.getRewardTemplateMode() == null ? null : campaign.getRewardTemplateMode().getTemplateUrl();
    }

    private boolean isCached(String url) {
        // Existence is the whole test; a copy that throws IOException deletes its file, so a file
        // left in place stands for a finished copy.
        return url != null && cacheFile(url).exists();
    }

    private File cacheFile(String url) {
        // nameUUIDFromBytes builds a name-based (type 3) UUID from the URL's UTF-8 bytes, so one
        // URL always maps to the same file name, and different URLs get different names barring a
        // hash collision.
        return new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
