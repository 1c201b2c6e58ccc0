/*
 * Builds a JavaFX node tree from parsed markdown blocks. render stacks one node per block in a
 * padded VBox, node picks the layout for each block kind, and flow turns inline spans into a
 * TextFlow of styled Text and Hyperlink children. Colours come from inline CSS that refers to
 * looked-up names such as -st-line and -st-acc, which resolve from the enclosing stylesheet. Links
 * are not followed here: a click hands the href to the onLink callback.
 */
package io.github.symelix.stemma.app.markdown;

import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/** Renders markdown blocks as JavaFX nodes. */
public final class MarkdownView {
    private MarkdownView() {}

    public static VBox render(List<Markdown.Block> blocks, Consumer<String> onLink) {
        var box = new VBox(10);
        box.setPadding(new Insets(18, 24, 24, 24));
        box.getStyleClass().add("markdown");
        // An empty block list still yields the box, holding a dim placeholder label instead of
        // content.
        if (blocks.isEmpty())
            box.getChildren().add(Ui.label("This file is empty.", 12.5, 400, "dim"));
        for (var b : blocks) box.getChildren().add(node(b, onLink));
        return box;
    }

    private static Node node(Markdown.Block b, Consumer<String> onLink) {
        return switch (b.kind()) {
            case HEADING -> {
                // Levels 1 to 3 get their own sizes; level 4 and above, and any other value, share
                // 14.5.
                double size = switch (b.level()) {
                    case 1 -> 24;
                    case 2 -> 20;
                    case 3 -> 17;
                    default -> 14.5;
                };
                var flow = flow(b.spans(), size, 700, onLink);
                var h = new VBox(flow);
                // Only levels 1 and 2 get a rule underneath, drawn as a bottom-only border.
                if (b.level() <= 2) h.setStyle("-fx-border-color:transparent transparent -st-line transparent;-fx-padding:6 0 4 0;");
                else h.setPadding(new Insets(6, 0, 0, 0));
                yield h;
            }
            case ITEM -> {
                // Ordered items show their stored number. Unordered items alternate a filled and a
                // hollow bullet by level parity, so levels 0 and 2 both get the filled one.
                String bullet = b.ordered() ? b.number() + "." : b.level() % 2 == 0 ? "•" : "◦";
                var mark = new Text(bullet);
                mark.setStyle("-fx-fill:-st-muted;" + Ui.font(13, 400, false, "muted"));
                var text = flow(b.spans(), 13, 400, onLink);
                // Stores the bullet text as a property on the flow, so code reading that property
                // can prefix copied text with it.
                text.getProperties().put("copy-prefix", bullet + " ");
                var row = new HBox(8, mark, text);
                // The indent grows by 20 per level from a base of 8, so level 2 gives 48.
                row.setPadding(new Insets(0, 0, 0, 8 + b.level() * 20));
                yield row;
            }
            case CODE -> {
                var code = new Text(b.code());
                code.setStyle("-fx-fill:-st-text;" + Ui.font(12, 400, true, "text"));
                var lines = new TextFlow(code);
                // Negative infinity is the Region USE_PREF_SIZE value, so the flow's maximum width
                // is its preferred width and the VBox cannot stretch it across the column.
                lines.setMaxWidth(Double.NEGATIVE_INFINITY);
                var box = new VBox(lines);
                box.setPadding(new Insets(10, 12, 10, 12));
                box.setStyle("-fx-background-color:-st-field-alt;-fx-background-radius:6;-fx-border-color:-st-line;-fx-border-radius:6;");
                yield box;
            }
            case QUOTE -> {
                var box = new VBox(flow(b.spans(), 13, 400, onLink));
                box.setPadding(new Insets(2, 0, 2, 12));
                box.setStyle("-fx-border-color:transparent transparent transparent -st-acc;-fx-border-width:0 0 0 3;");
                yield box;
            }
            case RULE -> {
                var line = new Region();
                line.setMinHeight(1);
                line.setPrefHeight(1);
                line.setMaxHeight(1);
                line.setStyle("-fx-background-color:-st-line;");
                yield line;
            }
            case TABLE -> {
                var grid = new GridPane();
                grid.setHgap(0);
                grid.setVgap(0);
                for (int r = 0; r < b.rows().size(); r++) {
                    var row = b.rows().get(r);
                    for (int c = 0; c < row.size(); c++) {
                        // Each cell string is parsed into spans here. Row 0 is the header and is
                        // set in bold.
                        var cell = flow(Markdown.inline(row.get(c)), 12.5, r == 0 ? 700 : 400, onLink);
                        var holder = new VBox(cell);
                        holder.setPadding(new Insets(5, 10, 5, 10));
                        // Header cells get a full border and a background. Body cells drop their
                        // top edge because the row above already draws that line, which avoids a
                        // doubled border.
                        holder.setStyle("-fx-border-color:-st-line;-fx-border-width:" + (r == 0 ? "1" : "0 1 1 1") + ";"
                                + (r == 0 ? "-fx-background-color:-st-field-alt;" : ""));
                        grid.add(holder, c, r);
                    }
                }
                yield grid;
            }
            default -> flow(b.spans(), 13, 400, onLink);
        };
    }

    static TextFlow flow(List<Markdown.Span> spans, double size, int weight, Consumer<String> onLink) {
        var flow = new TextFlow();
        flow.setLineSpacing(3);
        for (var s : spans) {
            // Any span with a non-empty href that is not an image becomes a Hyperlink. Clicking it
            // passes the href to onLink, and a tooltip shows the href.
            if (!s.href().isEmpty() && !s.image()) {
                var link = new Hyperlink(s.text());
                link.setFocusTraversable(false);
                link.setPadding(Insets.EMPTY);
                link.setStyle(Ui.font(size, s.bold() ? 700 : weight, s.code(), "acc")
                        + "-fx-text-fill:-st-acc;-fx-border-width:0;");
                link.setOnAction(e -> onLink.accept(s.href()));
                Tooltips.install(link, s.href());
                flow.getChildren().add(link);
                continue;
            }
            var t = new Text(s.image() ? "[image: " + s.text() + "]" : s.text());
            // Bold forces weight 700 over the block's weight. Code spans append a second fill,
            // which overrides the first because the later declaration wins.
            t.setStyle("-fx-fill:-st-text;" + Ui.font(size, s.bold() ? 700 : weight, s.code(), "text")
                    + ((s.italic() || s.image()) ? "-fx-font-style:italic;" : "")
                    + (s.strike() ? "-fx-strikethrough:true;" : "")
                    + (s.code() ? "-fx-fill:-st-acc;" : ""));
            flow.getChildren().add(t);
        }
        return flow;
    }
}
