package io.github.symelix.stemma.app.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Prompt construction and answer parsing for commit summaries.
 *
 * <p>The model receives the messages of the selected commits and their diff
 * (size-capped, privacy-excluded files left out) and answers in a fixed block
 * layout ({@code HEADLINE:}, {@code TYPE:}, {@code SUMMARY:}, {@code FILES:}).
 * {@link #parse} reads that layout back and tolerates small variations
 * (bullets, backticked file names, replies without any labels at all).</p>
 */
public final class CommitSummary {

	/** The commit categories proposed by the model. */
	public static final Set<String> TYPES = Set.of(
			"feature", "bugfix", "hotfix", "documentation", "refactoring", "test", "chore");

	/** Name of the bundled prompt template. */
	public static final String TEMPLATE_NAME = "commit-summary";

	/** Most files per commit. */
	static final int MAX_FILES_PER_COMMIT = 30;

	private CommitSummary() {
	}

	/** The model's structured answer about one or more commits. */
	public record Summary(String headline, String type, String text, List<String> files) {

		/**
		 * List.copyOf gives an unmodifiable copy and throws on a null list or a null element, so a
		 * Summary never shares the parser's mutable list.
		 */
		public Summary {
			files = List.copyOf(files);
		}

		/**
		 * The summary as plain text: headline (with its type), body and the
		 * most important files.
		 */
		public String toPlainText() {
			StringBuilder sb = new StringBuilder(headline);
			if (!type.isEmpty()) {
				sb.append(" [").append(type).append(']');
			}
			if (!text.isEmpty()) {
				sb.append("\n\n").append(text);
			}
			if (!files.isEmpty()) {
				sb.append("\n\nImportant files:");
				files.forEach(f -> sb.append("\n- ").append(f));
			}
			return sb.toString();
		}
	}

	/**
	 * Builds the prompt for one or more commits. The commits' messages and
	 * the file diffs are distributed over the {@link AiConfig#maxPromptChars}
	 * budget; files matching the privacy list are never included. With
	 * several commits each diff block is marked with the (short) commit id.
	 */
	public static String buildPrompt(String template, String repo, String branch,
			List<CommitData> commits, AiConfig config) {
		return buildPrompt(template, repo, branch, commits, config, "");
	}

	/**
	 * Builds the prompt for one or more commits, asking for the summary in the
	 * given {@code language} (a free-text name such as "English" or "German").
	 * If a language is given and the {@code template} does not declare a
	 * {@code {language}} placeholder, a localisation instruction line is
	 * appended. The {@code {language}} placeholder itself is substituted with
	 * the same value.
	 */
	public static String buildPrompt(String template, String repo, String branch,
			List<CommitData> commits, AiConfig config, String language) {
		// Without a language, the {language} placeholder still gets a phrase that keeps the
		// template sentence readable.
		String lang = (language == null || language.isBlank())
				? "the language of the commit messages" : language.strip();
		// Append the language directive if the template has no place for it.
		if (language != null && !language.isBlank() && !template.contains("{language}")) {
			template = template + "\n\nWrite the answer in " + lang
					+ " (the labels at the start of the lines stay as they are).";
		}
		template = template.replace("{language}", lang);
		StringBuilder messages = new StringBuilder();
		int hidden = 0;
		int totalFiles = 0;
		for (CommitData c : commits) {
			messages.append("Commit ").append(c.shortId()).append(" by ").append(c.author())
					.append(", ").append(c.date()).append('\n')
					.append(c.message().strip()).append("\n\n");
			// Files the commit data already dropped count as hidden. Privacy exclusions below add
			// to the same count.
			hidden += c.omitted();
			totalFiles += c.files().size();
		}
		// First pass without the diff to learn how much budget the diff has left.
		String withoutDiff = template
				.replace("{repo}", repo)
				.replace("{branch}", branch)
				.replace("{commits}", messages.toString().strip())
				.replace("{diff}", "");
		// The diff gets what is left after the rest of the prompt plus 200 characters of slack.
		// For example, 12000 − 3000 − 200 = 8800. The floor of 1000 applies even when the template
		// alone exceeds the cap.
		int budget = Math.max(1000, config.maxPromptChars() - withoutDiff.length() - 200);
		// totalFiles also counts files excluded later, so their share is not handed to other
		// files. The floor of 300 means 40 files share 8800 as 300 each (12000), which is above
		// the budget.
		int perFile = totalFiles == 0 ? budget : Math.max(300, budget / totalFiles);
		StringBuilder diff = new StringBuilder();
		for (CommitData c : commits) {
			if (commits.size() > 1) {
				diff.append("=== ").append(c.shortId()).append(' ').append(c.subject()).append('\n');
			}
			for (CommitData.FileData f : c.files()) {
				if (PromptGuard.excluded(f.path(), config.excludePatterns())) {
					hidden++;
					continue;
				}
				diff.append("--- ").append(f.status()).append(' ').append(f.path()).append('\n');
				String body = f.diff() == null ? "" : f.diff();
				if (body.length() > perFile) {
					// Cut at the last line break at or before perFile. If there is none (-1), or
					// it falls in the first half, cut hard at perFile. For example, with perFile
					// 300 and the last break at 120, the cut is at 300.
					int cut = body.lastIndexOf('\n', perFile);
					cut = cut < perFile / 2 ? perFile : cut; // no sensible line break found
					diff.append(body, 0, cut).append("\n[… ").append(body.length() - cut)
							.append(" characters of this file left out]\n");
				} else {
					// Each file block ends with exactly one newline, and nothing is added for an
					// empty diff.
					diff.append(body).append(body.endsWith("\n") || body.isEmpty() ? "" : "\n");
				}
			}
			if (c.omitted() > 0 && commits.size() > 1) {
				diff.append('\n');
			}
		}
		if (hidden > 0) {
			diff.append("\n[").append(hidden).append(hidden == 1 ? " further file is" : " further files are")
					.append(" not shown: binary, beyond the limit, or excluded by the privacy settings]\n");
		}
		return template
				.replace("{repo}", repo)
				.replace("{branch}", branch)
				.replace("{commits}", messages.toString().strip())
				.replace("{diff}", diff.toString().strip());
	}

	/**
	 * Parses the model's answer. The block labels are optional: a reply
	 * without any of them is read as headline plus body text, a reply with
	 * labels takes the text after a label as that field's content.
	 */
	public static Summary parse(String answer) {
		String headline = "";
		String type = "";
		StringBuilder text = new StringBuilder();
		List<String> files = new ArrayList<>();
		String section = ""; // "" before any label was seen
		List<String> loose = new ArrayList<>(); // lines before any label
		// \R matches \n, \r\n and other line breaks, so replies from any platform split the same
		// way.
		for (String raw : answer.strip().split("\\R")) {
			String line = raw.strip();
			// Locale.ROOT keeps the case-insensitive label match independent of the default
			// locale.
			String key = line.toUpperCase(Locale.ROOT);
			if (key.startsWith("HEADLINE:")) {
				section = "headline";
				headline = line.substring("HEADLINE:".length()).strip();
			} else if (key.startsWith("TYPE:")) {
				section = "type";
				type = normaliseType(line.substring("TYPE:".length()));
			} else if (key.startsWith("SUMMARY:")) {
				section = "summary";
				text.append(line.substring("SUMMARY:".length()).strip());
			} else if (key.startsWith("FILES:")) {
				section = "files";
				String rest = line.substring("FILES:".length()).strip();
				if (!rest.isEmpty()) {
					files.add(cleanBullet(rest));
				}
			} else if (section.equals("summary")) {
				// Leading blank lines of the summary are skipped. Inner blank lines are kept as
				// paragraph breaks.
				if (!line.isEmpty() || text.length() > 0) {
					text.append(text.length() > 0 ? "\n" : "").append(line);
				}
			} else if (section.equals("files")) {
				if (!line.isEmpty()) {
					files.add(cleanBullet(line));
				}
			} else if (section.isEmpty() && !line.isEmpty()) {
				loose.add(line);
			}
		}
		// If no loose line exists, the headline falls back to the whole stripped answer, even when
		// it holds only other labels.
		if (headline.isEmpty() && text.length() == 0) {
			// The model ignored the block layout: use the loose lines.
			headline = loose.isEmpty() ? answer.strip() : loose.get(0);
			if (loose.size() > 1) {
				text.append(String.join("\n", loose.subList(1, loose.size())));
			}
		} else if (headline.isEmpty() && !loose.isEmpty()) {
			headline = loose.get(0);
		}
		return new Summary(headline.strip(), type, text.toString().strip(),
				files.stream().limit(10).toList());
	}

	/** Strips a leading bullet sign and the backticks a file name may come in. */
	private static String cleanBullet(String line) {
		// This removes only one leading bullet and one backtick at each end.
		return line.replaceFirst("^[-*•]\\s*", "").replaceAll("^`|`$", "").strip();
	}

	/**
	 * Maps the model's free-text type answer onto the fixed {@link #TYPES}
	 * vocabulary; anything not in it (no label, an invented category) gives "".
	 */
	static String normaliseType(String text) {
		// All non-letters except spaces are removed: "`Bug fix.`" becomes "bug fix", which maps to
		// "bugfix", and "Feature!" becomes "feature".
		String t = text.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", "").strip();
		if (t.equals("bug fix") || t.equals("fix") || t.equals("bug")) {
			return "bugfix";
		}
		if (t.equals("docs") || t.equals("doc")) {
			return "documentation";
		}
		if (t.equals("refactor")) {
			return "refactoring";
		}
		if (t.equals("tests") || t.equals("testing")) {
			return "test";
		}
		return TYPES.contains(t) ? t : "";
	}
}
