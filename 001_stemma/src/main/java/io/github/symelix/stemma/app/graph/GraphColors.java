package io.github.symelix.stemma.app.graph;

import io.github.symelix.stemma.app.theme.AccentColor;
import io.github.symelix.stemma.app.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Colours the graph lanes. Without a configured list the theme's lane colours
 * are used, otherwise the list repeats over the lanes. Rules pin a colour to
 * the commits of the branches they match.
 */
public final class GraphColors {

  /** One colour assignment. {@code pattern = #hex} in the settings file. */
  record Rule(String pattern, String hex) {

    /**
     * Whether the whole branch name matches the pattern.
     *
     * <p>{@code re:} switches to a real regex, anything else is a glob where {@code *}
     * crosses {@code /} and {@code ?} matches one character.
     */
    boolean matches(String branch) {
      try {
        // The pattern is compiled on every call. An invalid pattern matches nothing.
        return Pattern.compile(regex(pattern)).matcher(branch).matches();
      } catch (PatternSyntaxException e) {
        return false; // validity is shown in the table, matching tolerates it
      }
    }

    static boolean valid(String pattern) {
      try {
        Pattern.compile(regex(pattern));
        // A blank pattern compiles but is still rejected as a rule.
        return !pattern.isBlank();
      } catch (PatternSyntaxException e) {
        return false;
      }
    }

    private static String regex(String p) {
      if (p.startsWith("re:")) {
        return p.substring(3);
      }
      var sb = new StringBuilder();
      var literal = new StringBuilder();
      for (char c : p.toCharArray()) {
        if (c == '*' || c == '?') {
          if (literal.length() > 0) {
            sb.append(Pattern.quote(literal.toString()));
          }
          literal.setLength(0);
          sb.append(c == '*' ? ".*" : ".");
        } else {
          literal.append(c);
        }
      }
      if (literal.length() > 0) {
        sb.append(Pattern.quote(literal.toString()));
      }
      return sb.toString();
    }
  }

  /** Colours of one row: lanes entering, its own node, legs leaving. */
  public record RowColors(javafx.scene.paint.Color[] lin, javafx.scene.paint.Color node, javafx.scene.paint.Color[] targets) {}

  private final List<String> list; // hex, empty = theme default
  private final List<Rule> rules;

  GraphColors(List<String> list, List<Rule> rules) {
    this.list = list;
    this.rules = rules;
  }

  /** Builds from the settings text. Anything that does not read is ignored. */
  public static GraphColors of(String colours, String ruleText) {
    var hexes = new ArrayList<String>();
    // Commas, semicolons and whitespace all separate colours. A null setting counts as no colours.
    for (String s : (colours == null ? "" : colours).split("[,;\\s]+")) {
      AccentColor.parse(s).map(AccentColor::hex).ifPresent(hexes::add);
    }
    // A single colour does not paint lanes apart, so it falls back to the theme.
    return new GraphColors(hexes.size() >= 2 ? hexes : List.of(), parseRules(ruleText));
  }

  static GraphColors defaults() {
    return new GraphColors(List.of(), List.of());
  }

  /** Reads the rule file format: {@code pattern = #hex}, first match wins. */
  static List<Rule> parseRules(String text) {
    var rules = new ArrayList<Rule>();
    if (text == null) {
      return rules;
    }
    for (String line : text.split("\\R")) {
      String t = line.strip();
      // The last '=' splits the line, so a pattern may itself contain '='. eq <= 0 means there is
      // no '=' or nothing before it.
      int eq = t.lastIndexOf('=');
      if (t.isEmpty() || t.startsWith("#") || eq <= 0) {
        continue;
      }
      String pattern = t.substring(0, eq).strip();
      var hex = AccentColor.parse(t.substring(eq + 1).strip()).map(AccentColor::hex);
      if (!pattern.isEmpty() && hex.isPresent()) {
        rules.add(new Rule(pattern, hex.get()));
      }
    }
    return rules;
  }

  /** True when nothing is configured. */
  boolean isDefault() {
    return list.isEmpty() && rules.isEmpty();
  }

  /** The colour of a lane that was never pinned by a branch. */
  javafx.scene.paint.Color base(Theme theme, int lane) {
    if (list.isEmpty()) {
      return theme.color(Lanes.token(lane));
    }
    // The list repeats over the lanes. With three colours, lane 5 takes list[2].
    return shade(list.get(lane % list.size()), theme);
  }

  /** The colour adjusted to the theme, grey when it cannot be adjusted. */
  private static javafx.scene.paint.Color shade(String hex, Theme theme) {
    return AccentColor.adjusted(hex, theme)
        .map(c -> javafx.scene.paint.Color.rgb(c[0], c[1], c[2]))
        .orElse(javafx.scene.paint.Color.GRAY);
  }

  /** What a branch is pinned to by the rules, or nothing. */
  Optional<javafx.scene.paint.Color> pinned(Theme theme, List<String> branches) {
    // Rules form the outer loop, so rule order decides which colour wins, not the order of the
    // branches.
    for (Rule rule : rules) {
      for (String b : branches) {
        if (rule.matches(b)) {
          return Optional.of(shade(rule.hex(), theme));
        }
      }
    }
    return Optional.empty();
  }

  /** Colours every lane after layout: each one carries the line from parent to node. */
  public List<RowColors> assign(List<GraphLayout.Row> rows, List<List<String>> branches, Theme theme) {
    var out = new ArrayList<RowColors>(rows.size());
    // What colour currently runs in each lane. Index = lane.
    var state = new ArrayList<javafx.scene.paint.Color>();
    for (int i = 0; i < rows.size(); i++) {
      var r = rows.get(i);
      var lin = new javafx.scene.paint.Color[r.lin().size()];
      for (int j = 0; j < lin.length; j++) {
        lin[j] = effective(state, j, theme);
      }

      // A pinned colour leads through the node, otherwise the lane owns it.
      var node = pinned(theme, branches.get(i)).orElseGet(() -> effective(state, r.col(), theme));

      var targets = new javafx.scene.paint.Color[r.targets().size()];
      for (int t = 0; t < targets.length; t++) {
        int k = r.targets().get(t);
        // The first leg into the node's own lane takes the node colour. A leg
        // into a lane still held by another line takes that line's colour,
        // any other leg the lane's base colour.
        boolean occupied = k < r.lin().size()
            && r.lin().get(k) != null && !r.lin().get(k).equals(idOf(r));
        // Only leg 0 can be the first parent staying in the node's lane.
        targets[t] = k == r.col() && t == 0 ? node
            : occupied ? effective(state, k, theme)
            : base(theme, k);
      }

      // What leaves the row decides the colour the lane carries onwards:
      // the colour of the leg ending in it, else the colour it came in with.
      var next = new ArrayList<javafx.scene.paint.Color>();
      for (int k = 0; k < r.lout().size(); k++) {
        String h = r.lout().get(k);
        if (h == null) {
          next.add(null);
          continue;
        }
        // This finds the first leg ending in lane k. If there is none, the lane is passing
        // through.
        int t = r.targets().indexOf(k);
        // A passing lane may shift column, so its colour is looked up by the id it waits for.
        int from = r.lin().indexOf(h);
        javafx.scene.paint.Color c = null;
        if (t != -1) {
          c = targets[t];
        } else if (from != -1 && from < state.size()) {
          c = state.get(from);
        }
        // Storing null instead of the base colour makes the lane fall back to base() the same way
        // effective() does.
        if (c != null && c.equals(base(theme, k))) {
          c = null; // the base colour reads back by itself
        }
        next.add(c);
      }
      // The state is rebuilt from scratch for every row, indexed by the lanes leaving it.
      state.clear();
      state.addAll(next);
      out.add(new RowColors(lin, node, targets));
    }
    return out;
  }

  private static String idOf(GraphLayout.Row r) {
    // Returns null when the node's column lies beyond the entering lanes.
    return r.col() < r.lin().size() ? r.lin().get(r.col()) : null;
  }

  private javafx.scene.paint.Color effective(List<javafx.scene.paint.Color> state, int lane,
      Theme theme) {
    // Lanes past the end of the state, or holding null, show the base colour.
    javafx.scene.paint.Color c = lane < state.size() ? state.get(lane) : null;
    return c != null ? c : base(theme, lane);
  }

  /** Comma separated, lower case. */
  static String toText(List<String> hexes) {
    return String.join(", ",
        hexes.stream().map(h -> h.toLowerCase(Locale.ROOT)).toList());
  }
}
