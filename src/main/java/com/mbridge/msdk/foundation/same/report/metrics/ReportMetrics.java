package com.mbridge.msdk.foundation.same.report.metrics;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.error.LoadError;

import java.util.List;

/**
 * What a load reports with its result: the campaigns it concerns and, after a failure, the error.
 */
public class ReportMetrics {

    private List<CampaignEx> campaigns;
    private LoadError error;

    public void setCampaigns(List<CampaignEx> campaigns) {
        this.campaigns = campaigns;
    }

    public void setError(LoadError error) {
        this.error = error;
    }
}
