/*
 * A single code returned by the claim endpoint, tied to a campaign id and package name. The `key`
 * is fixed. `createdAt` is a boxed Long that stays null until `setCreatedAt` provides a time.
 */
package com.ralnora.supercodes.models;

public class Code {

    private final String campaignId, packageName, key;
    private Long createdAt;

    public Code(String campaignId, String key, String packageName) {
        this.campaignId = campaignId;
        this.key = key;
        this.packageName = packageName;

        this.createdAt = null;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public String getKey() {
        return key;
    }

    public String getPackageName() {
        return packageName;
    }
}
