package io.github.symelix.stemma.git.sequence;

/**
 * Reads a commit's raw text back into plain data: which author made it, what it
 * says, how many parents it has.
 */
public final class CommitText {

  private CommitText() {
  }

  /** The raw text of a commit into {@link SequenceEngine.Meta}. */
  public static SequenceEngine.Meta parse(String id, String raw) {
    // Headers end at the first blank line; without one the whole text is headers and the message
    // is empty.
    int blank = raw.indexOf("\n\n");
    String headers = blank < 0 ? raw : raw.substring(0, blank);
    String message = blank < 0 ? "" : raw.substring(blank + 2);
    int parents = 0;
    // These defaults stay when no author header is present.
    SequenceEngine.Author author = new SequenceEngine.Author("", "", 0, "+0000");
    for (String line : headers.split("\n")) {
      if (line.startsWith("parent ")) {
        parents++;
      } else if (line.startsWith("author ")) {
        author = author(line.substring("author ".length()));
      }
    }
    return new SequenceEngine.Meta(id, parents, message, author);
  }

  /** An identity line: {@code Name <mail> 1700000000 +0200}. */
  static SequenceEngine.Author author(String text) {
    // Example: "A B <a@b> 1700000000 +0200" gives name "A B", email "a@b", time 1700000000, zone
    // "+0200".
    int lt = text.lastIndexOf('<');
    int gt = text.lastIndexOf('>');
    // Without a matching bracket pair the whole text becomes the name.
    if (lt < 0 || gt < lt) {
      return new SequenceEngine.Author(text.strip(), "", 0, "+0000");
    }
    String name = text.substring(0, lt).strip();
    String email = text.substring(lt + 1, gt);
    String[] rest = text.substring(gt + 1).strip().split("\\s+");
    long time = 0;
    String zone = "+0000";
    try {
      // Nothing after the e-mail splits to [""], which fails to parse and keeps time 0.
      time = Long.parseLong(rest[0]);
      if (rest.length > 1) {
        zone = rest[1];
      }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
      // malformed date: keep the defaults
    }
    return new SequenceEngine.Author(name, email, time, zone);
  }
}
