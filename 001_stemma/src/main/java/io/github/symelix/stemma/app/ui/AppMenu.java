/*
 * Builds the application's menu bar from four menus whose items forward a string id to the single
 * Consumer given at construction. Each menu and item is labelled through I18n, and its
 * untranslated English text is kept as user data so that retranslate can look it up again after a
 * language change. A map from id to item lets update and setThemeAutoAvailable enable or disable
 * items by id. The bar starts with the repository-bound items disabled, so the caller must call
 * update(true) once a repository is open.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.i18n.I18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * The application menu bar. Every item reports its id to the given action; the
 * repository-bound items are disabled while no repository is open.
 */
final class AppMenu {
    /**
     * These ids must match the ids passed to item(). New, clone, open and every View and Help item
     * are absent here, so update never disables them.
     */
    static final Set<String> REPOSITORY_ACTIONS = Set.of(
            "commit", "pull", "push", "pushtags", "fetch", "fetchall",
            "branch", "merge", "stash", "discard", "exportzip", "stats",
            "openremote", "showfm", "terminal", "reposettings");

    private final MenuBar bar = new MenuBar();
    /**
     * Keyed by item id in creation order. "about" is created twice, in the Stemma and Help menus,
     * and putIfAbsent keeps only the first one here. Both copies still fire "about" when clicked.
     */
    private final Map<String, MenuItem> items = new LinkedHashMap<>();
    private final Consumer<String> action;

    AppMenu(Consumer<String> action) {
        this.action = action;
        // Where the platform has a system-wide menu bar, JavaFX shows these menus there instead of
        // inside the window.
        bar.setUseSystemMenuBar(true);
        bar.getMenus().addAll(
                menu("Stemma",
                        item("about", "About Stemma", null),
                        sep(),
                        item("settings", "Settings\u2026", new KeyCodeCombination(KeyCode.COMMA, KeyCombination.SHORTCUT_DOWN)),
                        sep(),
                        item("quit", "Quit Stemma", new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN))),
                menu("Repository",
                        item("new", "New\u2026", new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN)),
                        item("clone", "Clone\u2026", new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN)),
                        item("open", "Open\u2026", new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN)),
                        sep(),
                        item("commit", "Commit", null),
                        item("pull", "Pull", null),
                        item("push", "Push", null),
                        item("pushtags", "Push all tags", null),
                        item("fetch", "Fetch", null),
                        item("fetchall", "Fetch all", null),
                        sep(),
                        item("branch", "New branch\u2026", null),
                        item("merge", "Merge\u2026", null),
                        item("stash", "Stash", null),
                        item("discard", "Discard all changes\u2026", null),
                        sep(),
                        item("exportzip", "Export as Zip\u2026", null),
                        item("stats", "Statistics\u2026", null),
                        item("openremote", "Open remote in browser", null),
                        sep(),
                        item("showfm", "Show in file manager", null),
                        item("terminal", "Open in terminal", null),
                        item("reposettings", "Repository settings\u2026", null)),
                menu("View",
                        item("themelight", "Light theme", null),
                        item("themedark", "Dark theme", null),
                        item("themeauto", "Automatic theme", null),
                        sep(),
                        item("reload", "Reload", new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN))),
                menu("Help",
                        item("about", "About Stemma", null),
                        item("faq", "FAQ", null),
                        item("website", "Stemma website", null),
                        item("source", "Source code on GitHub", null)));
        // Starts with no repository open, so all sixteen repository actions begin disabled.
        update(false);
    }

    MenuBar bar() {
        return bar;
    }

    private Menu menu(String title, MenuItem... entries) {
        Menu m = new Menu(I18n.t(title));
        // The raw title is stored rather than the translated text, so retranslate can translate it
        // again into the current language.
        m.setUserData(title);
        m.getItems().addAll(entries);
        return m;
    }

    private MenuItem item(String id, String text, KeyCombination accelerator) {
        MenuItem item = new MenuItem(I18n.t(text));
        // The English text serves as the translation key, as with menu titles.
        item.setUserData(text);
        item.setId(id);
        if (accelerator != null) {
            item.setAccelerator(accelerator);
        }
        // Captures the id, so the consumer gets "commit" rather than the item or its possibly
        // translated label.
        item.setOnAction(e -> action.accept(id));
        // This must run at construction, before update and setThemeAutoAvailable look items up by
        // id.
        items.putIfAbsent(id, item);
        return item;
    }

    private static MenuItem sep() {
        return new SeparatorMenuItem();
    }

    void retranslate() {
        for (Menu m : bar.getMenus()) {
            // Separators carry no user data and fail this check, so their text is left alone.
            if (m.getUserData() instanceof String s) {
                m.setText(I18n.t(s));
            }
            for (MenuItem item : m.getItems()) {
                if (item.getUserData() instanceof String s) {
                    item.setText(I18n.t(s));
                }
            }
        }
    }

    void setThemeAutoAvailable(boolean available) {
        // The null check keeps this harmless if "themeauto" is ever removed from the menus.
        MenuItem item = items.get("themeauto");
        if (item != null) {
            item.setDisable(!available);
        }
    }

    /** Enable the repository-bound actions only while a repository is open. */
    void update(boolean repositoryOpen) {
        // Iterates the set, not the map, so items that are not repository-bound keep their enabled
        // state.
        for (String id : REPOSITORY_ACTIONS) {
            MenuItem item = items.get(id);
            if (item != null) {
                item.setDisable(!repositoryOpen);
            }
        }
    }

    /**
     * Returns a new list of the top-level items of each menu in bar order. It includes separators
     * and both "about" items.
     */
    List<MenuItem> allItems() {
        List<MenuItem> all = new ArrayList<>();
        for (Menu m : bar.getMenus()) {
            all.addAll(m.getItems());
        }
        return all;
    }
}
