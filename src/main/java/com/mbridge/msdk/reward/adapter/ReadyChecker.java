/*
 * Answers whether a campaign list is ready, given template mode and ad type.
 */
package com.mbridge.msdk.reward.adapter;

import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.List;

public interface ReadyChecker {

    boolean isReady(List<CampaignEx> campaigns, boolean isTpl, int adType);
}
