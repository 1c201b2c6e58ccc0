package io.github.symelix.stemma.app.syntax;

import java.util.ArrayList;
import java.util.List;

/** The spans one line produces, in order. Empty and PLAIN spans are not
 *  kept, and touching spans of one kind are merged. */
final class Spans {

    private final List<Span> list = new ArrayList<>();

    void add(int start, int end, Kind kind) {
        // PLAIN and empty spans are dropped; callers must add spans in increasing order for
        // merging to work.
        if (end <= start || kind == Kind.PLAIN) return;
        if (!list.isEmpty()) {
            Span last = list.get(list.size() - 1);
            // Only spans that touch exactly are merged; a gap of one plain character keeps them
            // apart.
            if (last.kind() == kind && last.end() == start) {
                list.set(list.size() - 1, new Span(last.start(), end, kind));
                return;
            }
        }
        list.add(new Span(start, end, kind));
    }

    /**
     * The live list is returned, not a copy.
     */
    List<Span> result() { return list; }
}
