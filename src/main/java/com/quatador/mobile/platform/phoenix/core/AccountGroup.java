/*
 * Turns a JSON menu description into a flat list of AccountGroup rows, where each row holds either
 * a section header in title or a link in link, never both. parseGroups reads the "groups" array.
 * MenuSectionJson.parseSections turns each section object into a title plus a list of MenuItemJson
 * built by MenuItemJson.parseItems. buildGroups then flattens the sections in order: sections
 * [{title "A", items [x, y]}, {title "B", items []}] become [header A, link x, link y, header B].
 * The JSON holder classes are private, so callers see only AccountGroup, MenuTitle and MenuItem.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the flattened menu. The constructor is private and buildGroups is the only place
 * instances are created, so every instance has exactly one of title and link non-null.
 */
class AccountGroup {
    MenuTitle title;
    MenuItem link;

    private AccountGroup() {

    }

    /**
     * Header text for a section. It is filled through the static setter rather than a constructor,
     * so a new MenuTitle has a null title until setTitle is called.
     */
    static class MenuTitle {
        private String title;

        public String getTitle() {
            return title;
        }

        static void setTitle(MenuTitle menuTitle, String title) {
            menuTitle.title = title;
        }
    }

    /**
     * Link data copied from a parsed MenuItemJson. Like MenuTitle, its fields are written only
     * through the static setters, which take the target item as their first argument.
     */
    static class MenuItem {
        private String title;
        private String desc;
        private String href;
        private String authLevel;
        private boolean openInBrowser;

        public String getAuthLevel() {
            return authLevel;
        }

        public String getHref() {
            return href;
        }

        public boolean isOpenInBrowser() {
            return openInBrowser;
        }

        public String getTitle() {
            return title;
        }

        static void setAuthLevel(AccountGroup.MenuItem menuItem, String authLevel) {
            menuItem.authLevel = authLevel;
        }

        static void setDesc(AccountGroup.MenuItem menuItem, String desc) {
            menuItem.desc = desc;
        }

        static void setHref(AccountGroup.MenuItem menuItem, String href) {
            menuItem.href = href;
        }

        static void setOpenInBrowser(AccountGroup.MenuItem menuItem, boolean openInBrowser) {
            menuItem.openInBrowser = openInBrowser;
        }

        static void setTitle(AccountGroup.MenuItem menuItem, String title) {
            menuItem.title = title;
        }
    }

    /**
     * Raw item values read from one JSON object. Every string field falls back to an empty string
     * and openInBrowser to false when its key is absent, so no string field is null after parsing.
     */
    private static class MenuItemJson {
        private String title;
        private String desc;
        private String href;
        private String authLevel;

        private boolean openInBrowser;

        /**
         * Returns one entry per array element in array order, and an empty list when the array is
         * null. getJSONObject throws JSONException if an element is not an object, which aborts
         * the whole parse.
         */
        static List<MenuItemJson> parseItems(JSONArray itemsArray) throws JSONException {
            List<MenuItemJson> items = new ArrayList<>();
            if (itemsArray != null) {
                int itemCount = itemsArray.length();
                for (int i = 0; i < itemCount; i++) {
                    JSONObject itemObj = itemsArray.getJSONObject(i);
                    MenuItemJson item = null;
                    if (itemObj != null) {
                        item = new MenuItemJson();
                        item.title = itemObj.optString("title", "");
                        item.desc = itemObj.optString("desc", "");
                        item.href = itemObj.optString("href", "");
                        item.authLevel = itemObj.optString("authLevel", "");
                        item.openInBrowser = itemObj.optBoolean("openInBrowser", false);
                    }
                    items.add(item);
                }
            }
            return items;
        }

        public String getAuthLevel() {
            return authLevel;
        }

        public String getDesc() {
            return desc;
        }

        public String getHref() {
            return href;
        }

        public Boolean getOpenInBrowser() {
            return openInBrowser;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * One menu section: a title that defaults to an empty string, and the items parsed from its
     * "items" array.
     */
    private static class MenuSectionJson {
        private String title;
        private List<MenuItemJson> items;

        static List<MenuSectionJson> parseSections(JSONArray sectionsArray) throws JSONException {
            List<MenuSectionJson> sections = new ArrayList<>();
            if (sectionsArray != null) {
                int itemCount = sectionsArray.length();
                for (int i = 0; i < itemCount; i++) {
                    JSONObject sectionObj = sectionsArray.getJSONObject(i);
                    if (sectionObj != null) {
                        MenuSectionJson section = new MenuSectionJson();
                        section.title = sectionObj.optString("title", "");
                        // getJSONArray throws JSONException when a section has no "items" array,
                        // so every section object must carry one, even an empty one.
                        section.items = MenuItemJson.parseItems(sectionObj.getJSONArray("items"));
                        sections.add(section);
                    }
                }
            }
            return sections;
        }

        public List<MenuItemJson> getItems() {
            return items;
        }

        public String getTitle() {
            return title;
        }
    }

    static List<AccountGroup> buildGroups(List<MenuSectionJson> sections) {
        List<AccountGroup> groups = new ArrayList<>();
        for (MenuSectionJson section : sections) {
            String title = section.getTitle();
            List<MenuItemJson> items = section.getItems();
            // Titles coming from parseSections default to an empty string rather than null, so
            // each parsed section yields a header row, even an untitled one.
            if (title != null) {
                AccountGroup group = new AccountGroup();
                group.title = new MenuTitle();
                MenuTitle.setTitle(group.title, title);
                group.link = null;
                groups.add(group);
            }
            // Each item becomes its own row right after its section's header, so items keep their
            // order within and across sections.
            if (items != null && !items.isEmpty()) {
                for (MenuItemJson item : items) {
                    AccountGroup group = new AccountGroup();
                    group.title = null;
                    group.link = new MenuItem();
                    MenuItem.setTitle(group.link, item.getTitle());
                    MenuItem.setDesc(group.link, item.getDesc());
                    MenuItem.setHref(group.link, item.getHref());
                    MenuItem.setAuthLevel(group.link, item.getAuthLevel());
                    MenuItem.setOpenInBrowser(group.link, item.getOpenInBrowser());
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /**
     * Requires a "groups" array on the given object; a missing key throws JSONException instead of
     * returning an empty list.
     */
    static List<AccountGroup> parseGroups(JSONObject jsonObject) throws JSONException {
        return buildGroups(MenuSectionJson.parseSections(jsonObject.getJSONArray("groups")));
    }
}
