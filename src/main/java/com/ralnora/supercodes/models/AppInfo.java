/*
 * Holds an app's store listing details: title, rating, review count, icon URL, category, package
 * name, developer and description. All fields are final and set once in the constructor, and the
 * class exposes getters only. It is `Serializable` so that a `Campaign` carrying one can be
 * serialized together with it.
 */
package com.ralnora.supercodes.models;

import java.io.Serializable;

public class AppInfo implements Serializable {

    private final String title, iconURL, category, description, packageName, developer;
    private final double rating;
    private final long numReviews;

    /**
     * The parameter order differs from the field declaration order. Since six of the parameters
     * are Strings, the compiler cannot catch two of them swapped at a call site.
     */
    public AppInfo(String title, double rating, long numReviews, String iconURL,
                   String category, String packageName, String developer, String description) {
        this.title = title;
        this.rating = rating;
        this.numReviews = numReviews;
        this.iconURL = iconURL;
        this.category = category;
        this.packageName = packageName;
        this.developer = developer;
        this.description = description;
    }

    public double getRating() {
        return rating;
    }

    public long getNumReviews() {
        return numReviews;
    }

    public String getTitle() {
        return title;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getCategory() {
        return category;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getDescription() {
        return description;
    }
}
