/*
 * One campaign as returned by the campaigns endpoint. Its id, package name, category, total code
 * count and creation time are fixed once built. The remaining-code count and the attached app
 * details can be changed afterwards.
 */
package com.ralnora.supercodes.models;

import java.io.Serializable;

public class Campaign implements Serializable {

    private final String packageName, id, category;
    private final int numCodes;
    private final long createdAt;
    /**
     * The only count that can change after construction, through `setCodesLeft`. `numCodes` keeps
     * the original total.
     */
    private int codesLeft;

    /**
     * Not a constructor argument and null until `setAppInfo` is called, so readers must handle a
     * null `getAppInfo`.
     */
    private AppInfo appInfo;

    public Campaign(String category, String id, int codesLeft,
                    int numCodes, String packageName, long createdAt) {
        this.category = category;
        this.id = id;
        this.codesLeft = codesLeft;
        this.numCodes = numCodes;
        this.packageName = packageName;
        this.createdAt = createdAt;

        this.appInfo = null;
    }

    public String getCategory() {
        return category;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getId() {
        return id;
    }

    public int getCodesLeft() {
        return codesLeft;
    }

    public int getNumCodes() {
        return numCodes;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setCodesLeft(int codesLeft) {
        this.codesLeft = codesLeft;
    }
}
