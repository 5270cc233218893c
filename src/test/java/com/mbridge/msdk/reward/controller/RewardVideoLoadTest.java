/*
 * Drives RewardVideoController under Robolectric against files reached by file: URLs: unit
 * responses and media under stubs/ad-server, or files written into a temporary folder to make
 * loads fail. Downloads and the ad request run on worker threads and post to the main looper,
 * which runs only while the test idles it, so every listener callback lands in successes or
 * reports on the test thread. Some tests bypass load and call the adapter or a listener directly
 * to fix the order of completions or force a single callback. They then check the controller's
 * flags, its failure counts and the error codes carried in report messages.
 */
package com.mbridge.msdk.reward.controller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.error.LoadError;
import com.mbridge.msdk.foundation.same.report.metrics.ReportMetrics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoLoadTest {

    /**
     * When the folder exists, File.toURI ends it with a slash, so names like unitId.json and
     * video.mp4 resolve inside it.
     */
    private static final String STUBS = new File("stubs/ad-server").toURI().toString();
    /**
     * A shared one-campaign list whose video the tests expect never to be cached, and whose
     * template mode has a null URL, so isReady fails for it in either mode.
     */
    private static final CopyOnWriteArrayList<CampaignEx> ABSENT = campaigns(STUBS + "absent.mp4", null);

    /**
     * A fresh, empty folder for each test that serves as a server base URL for units whose files
     * are missing.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * Filled by the listener below as callbacks run during idling of the main looper, so asserts
     * read them with no locking.
     */
    private final List<String> successes = new ArrayList<>();
    private final List<LoadError> reports = new ArrayList<>();

    private RewardVideoController controller(String baseUrl, String unitId) {
        return new RewardVideoController(RuntimeEnvironment.getApplication(), baseUrl, "placement", unitId, new RewardVideoController.RewardVideoListener() {
            @Override
            public void onVideoLoadSuccess(String placementId, String unitId, ReportMetrics metrics) {
                successes.add(placementId + "/" + unitId);
            }

            @Override
            public void report(LoadError error, ReportMetrics metrics) {
                reports.add(error);
            }
        });
    }

    /**
     * Always wraps a template mode even when template is null, so the campaign then has a mode
     * whose URL is null; its local request id is "r".
     */
    private static CopyOnWriteArrayList<CampaignEx> campaigns(String video, String template) {
        return new CopyOnWriteArrayList<>(List.of(new CampaignEx("r", video, new CampaignEx.RewardTemplateMode(template))));
    }

    /** Runs the main looper until the condition holds, then a little longer for late callbacks. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
        // Twenty more idles, about 200 ms, let a second, unwanted callback arrive before the
        // assertions that follow count callbacks.
        for (int i = 0; i < 20; i++) {
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        // The sleep gives worker threads time to post before the looper drains what is queued.
        Thread.sleep(10);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void plainUnitSucceedsOnceAndPreloadsOnlyTheTemplateWithoutCmpt() throws Exception {
        RewardVideoController controller = controller(STUBS, "reward_plain");
        controller.load();
        // The wait ends once the controller has kept its list and the first campaign passes the
        // template-mode check, meaning its video and template are both cached.
        await(() -> controller.campaignList != null && controller.adapter.isReady(controller.campaignList.subList(0, 1), true, 0));
        assertEquals(List.of("placement/reward_plain"), successes);
        assertEquals(2, controller.campaignList.size());
        // The second campaign must fail the same check, so only the first one's template is
        // expected in the cache.
        assertFalse(controller.adapter.isReady(controller.campaignList.subList(1, 2), true, 0));
        assertTrue(reports.isEmpty());
    }

    @Test
    public void templateUnitSucceedsOnce() throws Exception {
        controller(STUBS, "reward_template").load();
        await(() -> !successes.isEmpty());
        // Checked after await's extra idling, so a late second success would make this list longer
        // than one.
        assertEquals(List.of("placement/reward_template"), successes);
        assertTrue(reports.isEmpty());
    }

    /** Loads the template unit's campaigns and templates in the given order, as the adapter may. */
    private void loadInOrder(RewardVideoController controller, boolean templatesFirst, String template) throws Exception {
        // Builds its own one-campaign list instead of asking the server, then starts the template
        // and video loads one after the other so their callbacks arrive in a fixed order.
        CopyOnWriteArrayList<CampaignEx> campaigns = campaigns(STUBS + "video.mp4", template);
        TplResourceLoadListener tplListener = new TplResourceLoadListener(controller, campaigns.get(0), campaigns, controller.adapter, true, 0);
        if (templatesFirst) {
            // The flag is captured before the load because the template-failure test presets it to
            // true; waiting for any change covers both success and failure.
            boolean tplLoaded = controller.tplLoaded;
            controller.adapter.loadTemplates("placement", "u", "r", campaigns, tplListener);
            await(() -> controller.tplLoaded != tplLoaded);
        }
        controller.adapter.loadCampaigns("placement", "u", "r", campaigns, new CampaignLoadListener(controller, campaigns.get(0), true, controller.adapter, 0));
        // Even after a failed template load, the campaign listener is expected to set
        // campaignLoaded, or this wait fails.
        await(() -> controller.campaignLoaded);
        if (!templatesFirst) {
            // In this order the template completion arrives last, and the wait ends at the first
            // success.
            controller.adapter.loadTemplates("placement", "u", "r", campaigns, tplListener);
            await(() -> !successes.isEmpty());
        }
    }

    @Test
    public void templatesFirstThenCampaignsSucceedThroughTplPreloadTask() throws Exception {
        loadInOrder(controller(STUBS, "u"), true, STUBS + "template.html");
        assertEquals(List.of("placement/u"), successes);
    }

    @Test
    public void campaignsFirstThenTemplatesSucceedThroughTplResourceReadyTask() throws Exception {
        loadInOrder(controller(STUBS, "u"), false, STUBS + "template.html");
        assertEquals(List.of("placement/u"), successes);
    }

    @Test
    public void videoThatCannotBeDownloadedReportsOnce3201() throws Exception {
        // The unit's only campaign names a video that isn't in the temporary folder, so the
        // adapter's download fails.
        Files.writeString(server.newFile("u.json").toPath(), "{\"campaigns\": [{\"video\": \"missing.mp4\"}]}");
        RewardVideoController controller = controller(server.getRoot().toURI().toString(), "u");
        controller.load();
        await(() -> !reports.isEmpty());
        assertEquals(1, reports.size());
        // The report is expected to carry errorCode 3201 at the start of its message rather than
        // the adapter's download text.
        assertTrue(reports.get(0).getMessage().startsWith("errorCode: 3201"));
        // A failed video load must leave campaignLoaded false.
        assertFalse(controller.campaignLoaded);
        assertTrue(successes.isEmpty());
    }

    @Test
    public void templateThatCannotBeDownloadedReportsOnce3203AndLaterCampaignsPostNothing() throws Exception {
        RewardVideoController controller = controller(STUBS, "u");
        controller.tplLoaded = true; // as after an earlier template load
        loadInOrder(controller, true, STUBS + "missing.html");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).getMessage().startsWith("errorCode: 3203"));
        // The failure is counted under the key that recordFailure builds, adUnitKey plus ":u".
        assertEquals(Integer.valueOf(1), controller.failures.get(controller.adUnitKey + ":u"));
        // After the template failure, tplLoaded is expected to be cleared and the ready task never
        // posted.
        assertFalse(controller.tplLoaded);
        assertFalse(controller.tplReadyPosted);
        assertTrue(successes.isEmpty());
    }

    @Test
    public void unitTheServerDoesNotAnswerReportsOnce() throws Exception {
        // The fresh temporary folder holds no absent.json, so opening the URL throws inside
        // request, and its catch reports code 880001.
        controller(server.getRoot().toURI().toString(), "absent").load();
        await(() -> !reports.isEmpty());
        assertEquals(1, reports.size());
        assertEquals(880001, reports.get(0).getCode());
    }

    /** The one report that the call gives on a new controller. */
    private LoadError onlyReport(Consumer<RewardVideoController> call) {
        // Clears earlier reports so the count covers only this call; each call also gets a new
        // controller with its own flags.
        reports.clear();
        RewardVideoController controller = controller(STUBS, "u");
        call.accept(controller);
        // No looper is idled before this count, so the call must report synchronously.
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    private static CampaignLoadListener loadListener(RewardVideoController controller) {
        // isTpl is false, so readiness depends only on whether ABSENT's video is cached.
        return new CampaignLoadListener(controller, ABSENT.get(0), false, controller.adapter, 0);
    }

    @Test
    public void eachListenerReports880015WhenNotReady() {
        // Each listener's not-ready path is expected to share code 880015 while naming its own
        // errorCode in the message, matched by index against codes below.
        List<LoadError> errors = List.of(
                onlyReport(c -> loadListener(c).onCampaignsLoaded("placement", "u", "r", ABSENT)),
                onlyReport(c -> new CampaignPreloadListener(new CampaignPreloadTask(loadListener(c), ABSENT.get(0), ABSENT, "placement", "u", "r")).onPreloadSuccess("r", "placement", "u", null, null, null)),
                onlyReport(c -> new TplPreloadListener(new TplPreloadTask(loadListener(c), "r", "placement", "u", ABSENT)).onPreloadSuccess("r", "placement", "u", null, null, null)),
                onlyReport(c -> new TplResourceReadyListener(new TplResourceReadyTask(new TplResourceLoadListener(c, ABSENT.get(0), ABSENT, c.adapter, true, 0), "r", "placement", "u")).onPreloadSuccess("r", "placement", "u", null, null, null)));
        String[] codes = {"3503", "3502", "3504", "3505"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(880015, errors.get(i).getCode());
            assertTrue(errors.get(i).getMessage().startsWith("errorCode: " + codes[i]));
        }
    }

    @Test
    public void eachPreloadListenerReportsItsFailure() {
        // Each preload listener gets a failure with code 1 and must report with its own errorCode
        // in the message instead.
        assertTrue(onlyReport(c -> new CampaignPreloadListener(new CampaignPreloadTask(loadListener(c), ABSENT.get(0), ABSENT, "placement", "u", "r")).onPreloadFailed("placement", "u", "r", null, new LoadError(1, "")))
                .getMessage().startsWith("errorCode: 3301"));
        assertTrue(onlyReport(c -> new TplPreloadListener(new TplPreloadTask(loadListener(c), "r", "placement", "u", ABSENT)).onPreloadFailed("placement", "u", "r", null, new LoadError(1, "")))
                .getMessage().startsWith("errorCode: 3302"));
        assertTrue(onlyReport(c -> new TplResourceReadyListener(new TplResourceReadyTask(new TplResourceLoadListener(c, ABSENT.get(0), ABSENT, c.adapter, true, 0), "r", "placement", "u")).onPreloadFailed("placement", "u", "r", null, new LoadError(1, "")))
                .getMessage().startsWith("errorCode: 3303"));
    }

    @Test
    public void aControllerReportsOneErrorButCountsEveryMiss() {
        RewardVideoController controller = controller(STUBS, "u");
        CampaignLoadListener listener = loadListener(controller);
        // Two misses on one controller give one report but a count of two: the report is sent once
        // per controller, while every miss is counted.
        listener.onCampaignsLoaded("placement", "u", "r", ABSENT);
        listener.onCampaignsLoaded("placement", "u", "r", ABSENT);
        assertEquals(1, reports.size());
        assertEquals(Integer.valueOf(2), controller.failures.get(controller.adUnitKey + ":u"));
    }
}
