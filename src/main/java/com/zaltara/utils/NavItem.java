package com.zaltara.utils;

/**
 * One entry of the dashboard's navigation drawer: title, subtitle and icon resource id.
 */
public class NavItem {
    private String mTitle;
    private String mSubtitle;
    private int mIcon;

    public NavItem(String title, String subtitle, int icon) {
        mTitle = title;
        mSubtitle = subtitle;
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public int getIcon() {
        return mIcon;
    }
}
