/*
 * Builds the small support link: a button with a cup icon and the support text, styled in the
 * accent colour, that only forwards its action to the runnable the caller passes in.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.ui.widget.Ui;

import javafx.scene.Node;
import javafx.scene.control.Button;

/** The small "Buy me a coffee" link: a cup and the {@link SupportLink#TEXT}, in the accent colour. */
public final class SupportLogo {

    /** A cup with a handle and a saucer, on the 24-unit grid. */
    private static final String CUP = "M5 8h11v6a5 5 0 0 1-5 5h-1a5 5 0 0 1-5-5zM16 10h1.5a2.5 2.5 0 0 1 0 5H16M4 21h14";

    private SupportLogo() {}

    /** A link button that runs {@code onClick}, which opens {@link SupportLink#URL}. */
    public static Node button(Runnable onClick) {
        // The name is a brand and stays untranslated.
        Button b = new Button(SupportLink.TEXT, Icons.icon(CUP, 14, 2, "acc"));
        b.getStyleClass().add("support-link");
        b.setStyle(Ui.font(12, 500, false, "acc"));
        // Kept out of keyboard focus traversal, so tabbing through the window passes over it.
        b.setFocusTraversable(false);
        // The event is ignored; each click runs onClick once.
        b.setOnAction(e -> onClick.run());
        return b;
    }
}
