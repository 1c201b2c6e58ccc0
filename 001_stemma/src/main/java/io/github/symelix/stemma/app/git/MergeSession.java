package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.app.ai.AiMerge;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The work state of one merge editing: the classified blocks from {@link Diff3} and a decision per conflict block. The
 * session knows nothing about panels or buttons — decisions are made with {@link #choose}, and {@link #result}
 * assembles the merged text from them; this is also why it is testable on its own.
 */
public final class MergeSession {

    /**
     * How one conflict block is decided. {@link #UNRESOLVED} leaves standard conflict markers in the result; the others
     * take one side, both sides in either order, the base version, or an AI proposal.
     */
    public enum Choice {
        UNRESOLVED,
        OURS,
        THEIRS,
        BOTH,
        BOTH_THEIRS_FIRST,
        BASE,
        AI
    }

    private final List<Diff3.Chunk> chunks;
    /**
     * There is one entry per conflict chunk, in chunk order. Conflict indices count conflicts
     * only, not all chunks.
     */
    private final List<Choice> choices = new ArrayList<>();
    /**
     * Keyed by conflict index, like choices.
     */
    private final Map<Integer, AiMerge.Proposal> proposals = new HashMap<>();
    private final String oursLabel;
    private final String theirsLabel;
    private final Charset charset;

    /**
     * @param oursLabel   the marker label in the result, e.g. {@code HEAD}
     * @param theirsLabel the marker label in the result, e.g. {@code second-feature}
     */
    public MergeSession(String base, String ours, String theirs, String oursLabel, String theirsLabel, Charset charset) {
        chunks = Diff3.merge(Diff3.lines(base), Diff3.lines(ours), Diff3.lines(theirs));
        this.oursLabel = oursLabel;
        this.theirsLabel = theirsLabel;
        this.charset = charset;
        for (Diff3.Chunk c : chunks) {
            if (c instanceof Diff3.Conflict) {
                choices.add(Choice.UNRESOLVED);
            }
        }
    }

    public List<Diff3.Chunk> chunks() {
        return chunks;
    }

    /**
     * The charset this session was created with.
     */
    Charset charset() {
        return charset;
    }

    public int conflicts() {
        return choices.size();
    }

    public int unresolved() {
        return (int) choices.stream().filter(c -> c == Choice.UNRESOLVED).count();
    }

    public Choice choice(int conflictIndex) {
        return choices.get(conflictIndex);
    }

    public void choose(int conflictIndex, Choice choice) {
        choices.set(conflictIndex, choice);
    }

    /**
     * Puts one decision on every conflict block, replacing any earlier decision.
     */
    public void chooseAll(Choice choice) {
        // Proposals are kept, so a block switched away from AI can later be switched back.
        choices.replaceAll(c -> choice);
    }

    /**
     * Records an AI proposal for a conflict block and decides the block with {@link Choice#AI}.
     */
    public void setAi(int conflictIndex, AiMerge.Proposal proposal) {
        proposals.put(conflictIndex, proposal);
        choices.set(conflictIndex, Choice.AI);
    }

    public AiMerge.Proposal ai(int conflictIndex) {
        return proposals.get(conflictIndex);
    }

    /**
     * Drops all AI proposals: AI blocks fall back to UNRESOLVED.
     */
    public void clearAi() {
        // Only AI blocks fall back to UNRESOLVED. After the proposals are cleared, result() never
        // looks one up for them.
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i) == Choice.AI) {
                choices.set(i, Choice.UNRESOLVED);
            }
        }
        proposals.clear();
    }

    public int aiCount() {
        return (int) choices.stream().filter(c -> c == Choice.AI).count();
    }

    /**
     * The merge result. Stable blocks always in, every conflict block according to its decision: with
     * {@link Choice#UNRESOLVED} the conflict markers, otherwise the chosen content.
     */
    public String result() {
        StringBuilder out = new StringBuilder();
        int conflict = 0;
        for (Diff3.Chunk chunk : chunks) {
            switch (chunk) {
                case Diff3.Stable s -> s.lines().forEach(out::append);
                case Diff3.Changed c -> c.lines().forEach(out::append);
                case Diff3.Conflict c -> {
                    // The index is incremented on read, so the AI case below uses conflict - 1 for
                    // the same block.
                    switch (choices.get(conflict++)) {
                        case OURS -> c.ours().forEach(out::append);
                        case THEIRS -> c.theirs().forEach(out::append);
                        case BOTH -> {
                            appendLines(out, c.ours());
                            c.theirs().forEach(out::append);
                        }
                        case BOTH_THEIRS_FIRST -> {
                            appendLines(out, c.theirs());
                            c.ours().forEach(out::append);
                        }
                        case BASE -> c.base().forEach(out::append);
                        case AI -> out.append(proposals.get(conflict - 1).text());
                        case UNRESOLVED -> markers(out, c);
                    }
                }
            }
        }
        return out.toString();
    }

    private void markers(StringBuilder out, Diff3.Conflict c) {
        out.append("<<<<<<< ").append(oursLabel).append('\n');
        appendLines(out, c.ours());
        out.append("=======\n");
        appendLines(out, c.theirs());
        out.append(">>>>>>> ").append(theirsLabel).append('\n');
    }

    /**
     * Lines carry their own line endings and are appended unchanged. A final line without one gets
     * "\n", so the following marker starts its own line. For example, ours "x" gives
     * "x\n=======\n".
     */
    private static void appendLines(StringBuilder out, List<String> lines) {
        lines.forEach(out::append);
        if (!lines.isEmpty() && !lines.get(lines.size() - 1).endsWith("\n")) {
            out.append('\n');
        }
    }

    /**
     * Whether text still contains conflict marker lines.
     */
    public static boolean hasMarkers(String text) {
        // The "\n" prefix also detects a marker on the very first line. Only opening and closing
        // markers followed by a space count; "=======" alone does not.
        return ("\n" + text).contains("\n<<<<<<< ") || ("\n" + text).contains("\n>>>>>>> ");
    }

    /**
     * UTF-8 when all given byte versions are valid UTF-8, otherwise a lossless fallback. {@code null} versions are
     * ignored.
     */
    static Charset charsetOf(byte[]... versions) {
        for (byte[] v : versions) {
            if (v == null) {
                continue;
            }
            try {
                // REPORT makes invalid input throw instead of being silently replaced, which is
                // what detects the non-UTF-8 case.
                StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(v));
            } catch (CharacterCodingException e) {
                // ISO-8859-1 maps every byte to exactly one char, so decoding and re-encoding
                // returns the original bytes.
                return StandardCharsets.ISO_8859_1; // one broken side makes the whole merge lossless
            }
        }
        return StandardCharsets.UTF_8;
    }

    static String text(byte[] bytes, Charset charset) {
        // A missing version (null) counts as empty text.
        return bytes == null ? "" : new String(bytes, charset);
    }
}
