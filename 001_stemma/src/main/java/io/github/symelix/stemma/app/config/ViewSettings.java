package io.github.symelix.stemma.app.config;

import io.github.symelix.stemma.app.theme.SystemTheme;
import io.github.symelix.stemma.app.theme.Theme;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User-adjustable preferences as one value object: plain fields, the effective
 * theme, the effective accent and graph colours, the persisted pane sizes, and
 * one {@link Branding} holding the company identity (brand colours, company
 * data, logo).
 * <p>
 * The bottom pane's files/diff divider is kept as a percentage of the pane's
 * height.
 */
public final class ViewSettings {

    /** How the library start page lays out its repositories. */
    public enum LibraryLayout {
        CARDS("Cards"), LIST("List + preview"), LAUNCHER("Launcher");

        public final String label;

        LibraryLayout(String label) {
            this.label = label;
        }
    }

    /** Orientation of the repository layout: details at the bottom or on the right. */
    public enum RepoLayout {
        BOTTOM("Bottom details"), RIGHT("Right inspector");

        /** The label shown in the settings dropdown. */
        public final String label;

        RepoLayout(String label) {
            this.label = label;
        }
    }

    /** How the commit graph draws its branch edges. */
    public enum GraphStyle {
        CURVED("Curved"), ANGULAR("Angular");

        public final String label;

        GraphStyle(String label) {
            this.label = label;
        }
    }

    /** The chosen theme. */
    public Theme theme = Theme.LIGHT;

    /**
     * When set, the live theme follows the system theme when one is known,
     * instead of the static {@link #theme}.
     */
    public boolean followSystem;

    /** The theme that is actually applied right now. */
    public Theme effectiveTheme() {
        // Following the system with no known system theme falls back to the chosen theme.
        return followSystem ? SystemTheme.current().orElse(theme) : theme;
    }

    /** The library layout chosen by default. */
    public LibraryLayout libraryLayout = LibraryLayout.CARDS;

    /** Orientation of the repository layout. */
    public RepoLayout repoLayout = RepoLayout.BOTTOM;

    /** Graph edge style: curves or angular bends. */
    public GraphStyle graphStyle = GraphStyle.CURVED;

    /** Whether the commit diff shows as split (side-by-side) instead of unified. */
    public boolean splitDiff;

    /** Whether toolbars render their buttons in colour. */
    public boolean colorToolbar = true;

    /**
     * The diff context in lines: how many unchanged lines to show around each
     * change in the file diffs.
     */
    public int diffContext = 3;

    /** Whether long diff lines wrap within the pane instead of scrolling. */
    public boolean wrapDiff;

    /** The chosen accent colour (empty = default). */
    public String accent = "";

    /**
     * The graph's branch colours as hex colours. Empty means the default set.
     */
    public String graphColors = "";

    /** Branch colours per branch pattern. Empty = the palette behaviour only. */
    public String graphRules = "";

    /** Last-used repository view per repository. */
    public Map<String, String> repoViews = new LinkedHashMap<>();

    /**
     * The identity entered in the settings dialog — brand colours, company
     * data and the logo file (as a name inside the config folder, see
     * {@link Branding#logoFile}).
     */
    public Branding brand = Branding.NONE;

    /**
     * Transient: the content of a {@code branding.json} in the config folder.
     * When present it takes precedence over {@link #brand}, {@link #accent},
     * {@link #graphColors} and {@link #graphRules}.
     */
    public transient BrandingFile.Content managed;

    /** The brand values the UI actually uses: the managed file's wholesale, else the dialog's. */
    public Branding effectiveBrand() {
        // The managed brand replaces the dialog's as a whole; fields are never merged.
        return managed != null ? managed.brand() : brand;
    }

    /**
     * The accent colour actually worn: the brand colour while company
     * branding is on and sets one, else the chosen one.
     */
    public String effectiveAccent() {
        // The brand's primary colour wins over both accent sources; a managed file with an accent
        // and a primary brand colour shows the primary.
        return effectiveBrand().accentOr(managed != null ? managed.accent() : accent);
    }

    /**
     * The default branch colours actually used: the chosen palette when set,
     * otherwise the brand colours while branding is on.
     */
    public String effectiveGraphColors() {
        // A managed file's palette, even an empty one, takes the place of the dialog's; only when
        // that is blank do the brand colours apply.
        return effectiveBrand().graphColorsOr(managed != null ? managed.graphColors() : graphColors);
    }

    /** The branch colour rules actually used (the managed file's wholesale when set). */
    public String effectiveGraphRules() {
        // Rules have no brand fallback; an empty managed rule set clears the dialog's rules.
        return managed != null ? managed.graphRules() : graphRules;
    }

    /** The width of the sidebar. */
    public double sidebarWidth = 280;

    /** The width of the repository list on the library page. */
    public double libraryListWidth = 380;

    /** The height of the bottom pane. */
    public double bottomHeight = 276;

    /**
     * The window size last remembered; both {@code 0} (the default) while
     * unknown.
     */
    public double windowWidth;

    /**
     * Paired with windowWidth; both stay 0 until a size is remembered.
     */
    public double windowHeight;

    /**
     * The height of the files list within the bottom pane, in percent of the
     * pane's content height.
     */
    public double bottomFilesPercent = 50;

    /** Returns a copy of the look settings and pane sizes, without the window size. */
    public ViewSettings copy() {
        var copy = new ViewSettings();
        // Copy leaves the window size at 0, so a copy never carries a remembered size.
        copy.copyLookFrom(this);
        copy.sidebarWidth = sidebarWidth;
        copy.libraryListWidth = libraryListWidth;
        copy.bottomHeight = bottomHeight;
        copy.bottomFilesPercent = bottomFilesPercent;
        return copy;
    }

    /**
     * Takes over the look settings, the repository views and the managed
     * branding from another instance; pane and window sizes are not copied.
     */
    public void copyLookFrom(ViewSettings other) {
        theme = other.theme;
        followSystem = other.followSystem;
        libraryLayout = other.libraryLayout;
        repoLayout = other.repoLayout;
        graphStyle = other.graphStyle;
        splitDiff = other.splitDiff;
        colorToolbar = other.colorToolbar;
        diffContext = other.diffContext;
        wrapDiff = other.wrapDiff;
        accent = other.accent;
        graphColors = other.graphColors;
        graphRules = other.graphRules;
        // Branding is a record with only string and boolean fields, so sharing the instance is
        // enough.
        brand = other.brand;
        // A fresh map, so later view changes on one instance do not show up in the other.
        repoViews = new LinkedHashMap<>(other.repoViews);
        // The managed content is shared by reference, including its logo byte array.
        managed = other.managed;
    }

}
