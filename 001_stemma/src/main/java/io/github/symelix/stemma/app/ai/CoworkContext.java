package io.github.symelix.stemma.app.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prompt builder for the cowork console: the facts a prompt may reference as a
 * {@code {placeholder}} and their expansion into the final English prompt.
 *
 * <p>The facts are sent only when the prompt actually references them —
 * {@link #expand} returns the list of attached categories so the user can see
 * what is sent.</p>
 */
public final class CoworkContext {

	private CoworkContext() {
	}

	/** Caps on the number of listed entries. */
	static final int MAX_COMMITS = 40;
	static final int MAX_CHANGES = 60;
	static final int MAX_COMMITTERS = 10;

	/** One {@code {placeholder}} with its explanation. */
	public record Placeholder(String word, String description) {
	}

	/** The placeholder vocabulary. */
	public static final List<Placeholder> PLACEHOLDERS = List.of(
			new Placeholder("{commits}", "The last 40 commits: short id, subject, date and labels"),
			new Placeholder("{changes}", "The changed files: status and path, not their content"),
			new Placeholder("{tags}", "The tags of the repository"),
			new Placeholder("{committers}", "The people and their number of commits (their names are sent)"),
			new Placeholder("{branch}", "The name of the current branch"),
			new Placeholder("{repo}", "The name of the repository"));

	/** A commit as shown to the agent: short id, subject, author, date and labels. */
	public record CommitLine(String sha, String subject, String author, String date, List<String> labels) {
	}

	/** A changed file without content: its category letter, path and staging state. */
	public record ChangeLine(char status, String path, boolean staged) {
	}

	/** Everything known about the repository, prepared for the agent. */
	public record Facts(String repo, String branch, List<CommitLine> commits,
	                    List<ChangeLine> changes, List<String> tags) {
	}

	/**
	 * The prompt the agent receives plus the headings of the categories that
	 * were attached.
	 */
	public record Expanded(String text, List<String> attached) {
	}

	/**
	 * Expands the placeholders of {@code prompt} against {@code facts}.
	 *
	 * <p>Repo name and branch are always part of the prompt; the other
	 * categories are only added when referenced. The known placeholders are
	 * replaced literally, so other braces written by the user survive
	 * untouched. Changed files matching the privacy list are left out.</p>
	 *
	 * @param language the language the answer is requested in
	 */
	public static Expanded expand(String prompt, Facts facts, List<String> excludePatterns, String language) {
		// attached lists only the categories a placeholder pulled in; repo and branch never appear
		// in it.
		List<String> attached = new ArrayList<>();
		// Replacement runs in insertion order, so text inside an inserted value that matches a
		// later key is replaced as well.
		Map<String, String> values = new LinkedHashMap<>();
		values.put("{repo}", facts.repo());
		values.put("{branch}", facts.branch());
		if (prompt.contains("{tags}")) {
			values.put("{tags}", facts.tags().isEmpty() ? "(none)"
					: String.join(", ", facts.tags().stream().limit(30).toList()));
			attached.add(facts.tags().size() + " tags");
		}
		if (prompt.contains("{commits}")) {
			// These are the first 40 commits in the order given.
			List<CommitLine> commits = facts.commits().stream().limit(MAX_COMMITS).toList();
			StringBuilder sb = new StringBuilder();
			for (CommitLine c : commits) {
				sb.append("- ").append(c.sha()).append(' ').append(c.subject());
				if (!c.date().isBlank()) {
					sb.append(" (").append(c.date()).append(')');
				}
				if (!c.labels().isEmpty()) {
					sb.append(" [").append(String.join(", ", c.labels())).append(']');
				}
				sb.append('\n');
			}
			values.put("{commits}", commits.isEmpty() ? "(none)" : sb.toString().stripTrailing());
			attached.add(commits.size() + " commits");
		}
		if (prompt.contains("{changes}")) {
			// Privacy list: changed files matching an exclude pattern are never sent.
			List<ChangeLine> shown = facts.changes().stream()
					.filter(c -> !PromptGuard.excluded(c.path(), excludePatterns))
					.limit(MAX_CHANGES).toList();
			StringBuilder sb = new StringBuilder();
			for (ChangeLine c : shown) {
				sb.append(c.status()).append(' ').append(c.path())
						.append(c.staged() ? " (staged)" : "").append('\n');
			}
			values.put("{changes}", shown.isEmpty() ? "(no changed files)" : sb.toString().stripTrailing());
			attached.add(shown.size() + " changed files");
		}
		if (prompt.contains("{committers}")) {
			Map<String, Integer> counts = new LinkedHashMap<>();
			// Committers are counted over all commits, not only the 40 listed.
			for (CommitLine c : facts.commits()) {
				counts.merge(c.author(), 1, Integer::sum);
			}
			StringBuilder sb = new StringBuilder();
			counts.entrySet().stream()
					.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
					.limit(MAX_COMMITTERS)
					.forEach(e -> sb.append("- ").append(e.getKey()).append(": ").append(e.getValue()).append('\n'));
			values.put("{committers}", counts.isEmpty() ? "(none)" : sb.toString().stripTrailing());
			attached.add(Math.min(counts.size(), MAX_COMMITTERS) + " names");
		}
		String body = prompt;
		for (Map.Entry<String, String> e : values.entrySet()) {
			body = body.replace(e.getKey(), e.getValue());
		}
		// Repo and branch head every prompt, with or without their placeholders.
		String text = "Repository: " + facts.repo() + ", current branch: " + facts.branch() + ".\n\n"
				+ body.strip()
				+ "\n\nAnswer in " + language + ", in Markdown.";
		return new Expanded(text, attached);
	}
}
