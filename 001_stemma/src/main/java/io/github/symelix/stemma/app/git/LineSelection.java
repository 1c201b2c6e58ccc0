package io.github.symelix.stemma.app.git;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A line selection: a click toggles one line, a drag paints a range.
 * <p>
 * The selection belongs to <em>one</em> owner and one section — picking in another section, or switching to another
 * owner, clears it.
 */
public final class LineSelection {

    private String owner = "";
    private String action = "";
    private final LinkedHashSet<String> keys = new LinkedHashSet<>();
    /**
     * -1 means there is no anchor.
     */
    private int anchor = -1;

    /**
     * Switches the owner. A different owner clears the selection; calling this repeatedly with the same owner is a
     * no-op.
     */
    public void forOwner(String newOwner) {
        // newOwner must not be null. The same owner keeps both the selection and the anchor.
        if (!newOwner.equals(owner)) {
            clear();
            owner = newOwner;
        }
    }

    public void clear() {
        action = "";
        keys.clear();
        anchor = -1;
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public int size() {
        return keys.size();
    }

    public String action() {
        return action;
    }

    public Set<String> keys() {
        // This is a copy in selection order, so callers cannot change the selection through it.
        return new LinkedHashSet<>(keys);
    }

    public boolean contains(String section, String key) {
        // A key only counts as selected in the section that currently owns the selection.
        return section.equals(action) && keys.contains(key);
    }

    /**
     * The selection anchor. {@link #paint} and {@link #toggle} set it; {@link #clear} resets it to -1.
     */
    public int anchor() {
        return anchor;
    }

    /**
     * Plain click: toggles one line — selected becomes unselected, unselected becomes selected.
     *
     * @return whether the line is now selected
     */
    public boolean toggle(String section, String key, int row) {
        // Picking in another section drops the whole previous selection first.
        if (!section.equals(action)) {
            clear();
            action = section;
        }
        anchor = row;
        if (keys.remove(key)) {
            return false;
        }
        keys.add(key);
        return true;
    }

    /**
     * Drag: selects or unselects a range, depending on {@code select}.
     */
    public void paint(String section, Collection<String> range, boolean select, int row) {
        if (!section.equals(action)) {
            clear();
            action = section;
        }
        if (select) {
            keys.addAll(range);
        } else {
            keys.removeAll(range);
        }
        anchor = row;
        // An empty selection belongs to no section, so contains() is false everywhere.
        if (keys.isEmpty()) {
            action = "";
        }
    }

    /**
     * Keeps only the keys that still exist; if none is left, the selection is cleared.
     */
    public void retain(Set<String> existing) {
        // If nothing survives, clear() also resets the section and the anchor.
        keys.retainAll(existing);
        if (keys.isEmpty()) {
            clear();
        }
    }
}
