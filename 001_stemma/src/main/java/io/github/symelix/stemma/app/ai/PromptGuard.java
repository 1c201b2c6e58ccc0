package io.github.symelix.stemma.app.ai;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What may leave the computer: files that match the privacy patterns stay out of prompts, and a
 * prompt has its secrets masked and is cut to the allowed length before it is sent.
 */
public final class PromptGuard {

  /** A prompt ready to send: the text, whether it was cut, and how many secrets were masked. */
  public record Guarded(String text, boolean truncated, int redactions) {}

  /** What a secret is replaced with. */
  static final String MASK = "***";

  /**
   * The secrets that are masked. Where a pattern has a group 1, that part (the name of an
   * assignment, the word "Bearer") stays and only the rest is masked.
   */
  private static final List<Pattern> SECRETS = List.of(
      // Private key blocks, PEM and PGP, from the BEGIN to the END line.
      Pattern.compile("-----BEGIN [A-Z ]*PRIVATE KEY(?: BLOCK)?-----.*?-----END [A-Z ]*PRIVATE KEY(?: BLOCK)?-----",
          Pattern.DOTALL),
      // Keys recognisable by their prefix: OpenAI and Anthropic, GitHub, GitLab, Slack, AWS, Google.
      Pattern.compile("\\b(?:sk-[A-Za-z0-9_-]{16,}|gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,}"
          + "|glpat-[A-Za-z0-9_-]{20,}|xox[abprs]-[A-Za-z0-9-]{10,}|AKIA[0-9A-Z]{16}|AIza[0-9A-Za-z_-]{35})"),
      // Bearer tokens, as in an Authorization header.
      Pattern.compile("(?i)(\\bbearer\\s+)[A-Za-z0-9._~+/=-]{8,}"),
      // Assignments such as password=…, "api_key": "…", DB_TOKEN: … — the value goes, the name
      // stays. A value followed by "(" is a call (token = readToken()), not a secret.
      Pattern.compile("(?i)((?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key)"
          + "[\"']?\\s*[:=]\\s*[\"']?)([^\\s\"'`,;()<>{}]{4,})(?![\\w(])"));

  private PromptGuard() {}

  /**
   * Whether a file is kept out of everything sent. A pattern without {@code /} matches the file
   * name, one with {@code /} the whole path (a leading {@code /} is ignored, a trailing one stands
   * for everything below). {@code *} and {@code ?} stay within a folder name, {@code **} crosses
   * folders. Case does not matter.
   */
  public static boolean excluded(String path, List<String> patterns) {
    String p = path.replace('\\', '/');
    String name = p.substring(p.lastIndexOf('/') + 1);
    for (String pattern : patterns) {
      String g = pattern.strip();
      if (g.isEmpty()) {
        continue;
      }
      if (g.indexOf('/') < 0) {
        if (regex(g).matcher(name).matches()) {
          return true;
        }
        continue;
      }
      g = g.replaceFirst("^/+", "");
      if (g.endsWith("/")) {
        g += "**";
      }
      if (regex(g).matcher(p).matches()) {
        return true;
      }
    }
    return false;
  }

  /** The glob as a regular expression. */
  private static Pattern regex(String glob) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      if (c == '*' && glob.startsWith("**", i)) {
        // "**/" also matches no folder at all: "**/x" matches "x" and "a/b/x".
        if (glob.startsWith("**/", i)) {
          sb.append("(?:.*/)?");
          i += 2;
        } else {
          sb.append(".*");
          i++;
        }
      } else if (c == '*') {
        sb.append("[^/]*");
      } else if (c == '?') {
        sb.append("[^/]");
      } else {
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  /**
   * The prompt as it may be sent: with {@code redactSecrets} its secrets are replaced by
   * {@value #MASK} and counted, then a text longer than {@code maxChars} is cut at the last line
   * break within the limit (or at the limit itself when that break lies in the first half).
   */
  public static Guarded apply(String prompt, boolean redactSecrets, int maxChars) {
    String text = prompt;
    int redactions = 0;
    if (redactSecrets) {
      for (Pattern secret : SECRETS) {
        Matcher m = secret.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          redactions++;
          String keep = m.groupCount() > 0 && m.group(1) != null ? m.group(1) : "";
          m.appendReplacement(sb, Matcher.quoteReplacement(keep + MASK));
        }
        m.appendTail(sb);
        text = sb.toString();
      }
    }
    boolean truncated = text.length() > maxChars;
    if (truncated) {
      int cut = text.lastIndexOf('\n', maxChars);
      if (cut < maxChars / 2) {
        cut = maxChars;
        // A character outside the BMP is not split in two.
        if (Character.isHighSurrogate(text.charAt(cut - 1))) {
          cut--;
        }
      }
      text = text.substring(0, cut);
    }
    return new Guarded(text, truncated, redactions);
  }
}
