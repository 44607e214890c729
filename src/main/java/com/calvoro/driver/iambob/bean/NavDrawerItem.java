package com.calvoro.driver.iambob.bean;

/**
 * One drawer row: its title (also what DrawerMenuManager acts on) and its icon drawable id.
 */
public class NavDrawerItem {

    private final String title;
    private final int icon;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    /**
     * -1 when the icon array had no entry at that index.
     */
    public int getIcon() {
        return icon;
    }
}
