package com.mbridge.msdk.foundation.entity;

/**
 * One campaign of an ad server response: the local request id it was loaded under, its video and,
 * where it has one, its reward template.
 */
public class CampaignEx {

    private final String localRequestId;
    private final String videoUrl;
    private final RewardTemplateMode rewardTemplateMode;

    public CampaignEx(String localRequestId, String videoUrl, RewardTemplateMode rewardTemplateMode) {
        this.localRequestId = localRequestId;
        this.videoUrl = videoUrl;
        this.rewardTemplateMode = rewardTemplateMode;
    }

    public String getLocalRequestId() {
        return localRequestId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public RewardTemplateMode getRewardTemplateMode() {
        return rewardTemplateMode;
    }

    public static class RewardTemplateMode {

        private final String templateUrl;

        public RewardTemplateMode(String templateUrl) {
            this.templateUrl = templateUrl;
        }

        public String getTemplateUrl() {
            return templateUrl;
        }
    }
}
