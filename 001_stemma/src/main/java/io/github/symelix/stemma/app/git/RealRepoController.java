package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.app.ai.AiConfig;
import io.github.symelix.stemma.app.ai.CommitData;
import io.github.symelix.stemma.app.ai.CommitDataLoader;
import io.github.symelix.stemma.app.ai.PromptGuard;
import io.github.symelix.stemma.app.ai.PromptTemplates;
import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.io.ExternalMergeTool;
import io.github.symelix.stemma.app.io.ImageFiles;
import io.github.symelix.stemma.app.io.LogFiles;
import io.github.symelix.stemma.app.io.OpenedFiles;
import io.github.symelix.stemma.app.io.Trash;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.CommitDetail;
import io.github.symelix.stemma.app.model.DiffLine;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.model.Remote;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.dialog.GitFlowWizard;
import io.github.symelix.stemma.app.ui.dialog.MergeToolOverlay;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.git.api.BackupInfo;
import io.github.symelix.stemma.git.api.BlameLine;
import io.github.symelix.stemma.git.api.BlameOptions;
import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.CommitStat;
import io.github.symelix.stemma.git.api.ConflictVersions;
import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.FileCommit;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.api.Hunks;
import io.github.symelix.stemma.git.api.MergeMode;
import io.github.symelix.stemma.git.api.MergeResult;
import io.github.symelix.stemma.git.api.PushForce;
import io.github.symelix.stemma.git.api.RebaseResult;
import io.github.symelix.stemma.git.api.RebaseStep;
import io.github.symelix.stemma.git.api.ResetMode;
import io.github.symelix.stemma.git.api.SequenceKind;
import io.github.symelix.stemma.git.api.SequenceResult;
import io.github.symelix.stemma.git.api.StashDetails;
import io.github.symelix.stemma.git.api.StashOptions;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.gitflow.FinishOptions;
import io.github.symelix.stemma.gitflow.FinishResult;
import io.github.symelix.stemma.gitflow.GitFlow;
import io.github.symelix.stemma.gitflow.GitFlowConfig;
import io.github.symelix.stemma.gitflow.GitFlowPlanner;
import io.github.symelix.stemma.gitflow.Kind;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects the UI to a real repository: every action runs on the repository service, the model
 * is reloaded afterwards and the result is shown in the status bar.
 */
public final class RealRepoController {
	private static final Logger LOG = LoggerFactory.getLogger(RealRepoController.class);
	/** Files larger than this are not scanned for conflict markers. */
	private static final long MAX_MARKER_SCAN_BYTES = 5L << 20;

	private final RepositoryService service;
	private final Path workTree;
	private final RepoState state;
	private final Host host;
	/** Paints the interface again after the model has changed. */
	private final Runnable refresh;

	public RealRepoController(RepositoryService service, Path workTree, RepoState state, Host host, Runnable refresh) {
		this.service = service;
		this.workTree = workTree;
		this.state = state;
		this.host = host;
		this.refresh = refresh;
	}

	/** Loads the repository in the background and shows the result. */
	public void reload() {
		// The model is changed only in the Platform.runLater block on the FX thread. The service
		// thread only produces the snapshot.
		service.loadAsync(workTree).whenComplete((snapshot, failure) -> Platform.runLater(() -> {
			if (failure != null) {
				logFailure("Cannot read the repository", failure);
				host.toast(I18n.t("Cannot read {0}: {1}", workTree.getFileName(), message(failure)), Tone.ERROR);
				return;
			}
			SnapshotMapper.apply(state, snapshot);
			host.libraryEntryChanged(SnapshotMapper.entry(snapshot));
			refresh.run();
		}));
	}

	/**
	 * Reloads only when the status, the branches, the current branch or the tracking differ from
	 * what was loaded last (or when they cannot be read).
	 */
	public void reloadIfChanged() {
		service.submit(workTree,
				repo -> repo.consistentReads(() -> SnapshotMapper.fingerprint(repo.status(), repo.branches(),
						repo.currentBranch(), repo.tracking())))
				.whenComplete((fingerprint, failure) -> Platform.runLater(() -> {
					// A failed fingerprint read also reloads, so a failing check leads to a full
					// reload rather than a stale view.
					if (failure != null || fingerprint != state.fingerprint) {
						reload();
					}
				}));
	}

	/** Loads the message and the file list of one commit (expanding the row in the history). */
	public void loadDetails(String commitId) {
		// The "c:" prefix keeps commit-detail keys apart from the "sel:path" diff keys and the
		// "labelkey" entry in the same loading set.
		String key = "c:" + commitId;
		// Set.add returns false while the same load is already running, so repeated expands do not
		// start a second load.
		if (state.details.containsKey(commitId) || !state.loading.add(key)) {
			return;
		}
		service.commitDetails(workTree, commitId).whenComplete((details, failure) -> Platform.runLater(() -> {
			state.loading.remove(key);
			if (failure != null) {
				logFailure("Cannot read commit " + commitId, failure);
				// remember the failure, otherwise the spinner row keeps its "loading" state for ever
				state.details.put(commitId, new CommitDetail("", java.util.List.of()));
				host.toast(I18n.t("Cannot read the commit: {0}", message(failure)), Tone.ERROR);
			} else {
				state.details.put(commitId,
						new CommitDetail(details.body(), SnapshotMapper.commitFiles(details.files())));
			}
			refresh.run();
		}));
	}

	/** Loads the content of one file change (expanding the file in the diff). */
	public void loadDiff(String sel, String path) {
		// The same key names the in-flight load and the cached result, so a finished diff is never
		// loaded again.
		String key = sel + ":" + path;
		if (state.diffs.containsKey(key) || !state.loading.add(key)) {
			return;
		}
		boolean wip = "wip".equals(sel);
		int context = host.settings().diffContext;
		CompletableFuture<List<DiffLine>> lines = wip
				? service.submit(workTree, repo -> SnapshotMapper.wipDiffLines(
						repo.diff(new DiffTarget.Unstaged(), path, context),
						repo.diff(new DiffTarget.Staged(), path, context)))
				: service.submit(workTree, repo -> repo.diff(new DiffTarget.OfCommit(sel), path, context))
						.thenApply(SnapshotMapper::diffLines);
		lines.whenComplete((result, failure) -> Platform.runLater(() -> {
			state.loading.remove(key);
			if (failure != null) {
				logFailure("Cannot compute the diff of " + path, failure);
				// remember the failure, otherwise the file spinner keeps its "loading" state for ever
				state.diffs.put(key,
						List.of(new DiffLine('@', null, null, "Cannot compute the diff: " + message(failure))));
			} else {
				state.diffs.put(key, result);
			}
			refresh.run();
		}));
	}

	// ----- staging, commit -----

	/** stage / unstage all file changes */
	public void setAllStaged(boolean staged) {
		setStaged(state.wip, staged);
	}

	/** stage / unstage the given file changes (commit dialog, selection) */
	public void setStaged(List<FileChange> files, boolean staged) {
		List<String> paths = new java.util.ArrayList<>();
		int conflicts = 0;
		for (FileChange f : files) {
			// Files already in the requested state are left out, so an all-staged selection sends
			// nothing to the repository.
			if (f.staged() == staged) {
				continue; // already in the desired state
			}
			// Staging a file with Git's conflict (unmerged) status would mark the conflict as resolved
			// without looking at the content for markers. That is toggleStaged()'s job.
			if (staged && f.status() == 'U') {
				conflicts++;
				continue;
			}
			paths.add(f.path());
		}
		if (conflicts > 0) {
			host.toast(conflicts == 1
					? I18n.t("1 file with a conflict was not staged: resolve it first.")
					: I18n.t("{0} files with conflicts were not staged: resolve them first.", conflicts), Tone.INFO);
		}
		if (paths.isEmpty()) {
			return;
		}
		run(null, repo -> {
			if (staged) {
				repo.stage(paths);
			} else {
				repo.unstage(paths);
			}
			return null;
		}, unused -> {
		});
	}

	/**
	 * Toggles one file. Regular changes are staged / unstaged immediately.
	 * <p>
	 * A file with a conflict is only staged when it no longer carries conflict markers: staging it
	 * would otherwise commit the markers into history, unnoticed.
	 */
	public void toggleStaged(String path) {
		FileChange file = state.wip.stream().filter(f -> f.path().equals(path)).findFirst().orElse(null);
		if (file == null) {
			return;
		}
		if (file.staged()) {
			run(null, repo -> {
				repo.unstage(List.of(path));
				return null;
			}, unused -> {
			});
			return;
		}
		// Only files with status 'U' are scanned. A conflicted file that cannot be scanned
		// (missing, unreadable or above 5 MiB) is staged like any other file.
		if (file.status() == 'U' && hasConflictMarkers(workTree.resolve(path))) {
			host.toast(I18n.t(
					"{0} still contains conflict markers (<<<<<<<). Resolve them first, then stage the file.", path),
					Tone.ERROR);
			return;
		}
		run(null, repo -> {
			repo.stage(List.of(path));
			return null;
		}, unused -> {
		});
	}

	/** Stage / unstage of a single hunk. */
	public void stageHunk(String path, String headerLine) {
		String key = Hunks.keyOf(headerLine);
		if (key == null) {
			return;
		}
		int context = host.settings().diffContext;
		run(null, repo -> {
			repo.stageHunks(path, java.util.Set.of(key), context);
			return null;
		}, unused -> {
		});
	}

	public void unstageHunk(String path, String headerLine) {
		String key = Hunks.keyOf(headerLine);
		if (key == null) {
			return;
		}
		int context = host.settings().diffContext;
		run(null, repo -> {
			repo.unstageHunks(path, java.util.Set.of(key), context);
			return null;
		}, unused -> {
		});
	}

	/**
	 * Stage / unstage single lines, the finer peer of the hunk operations above (and of
	 * {@link GitRepository#discardLines} for the other direction).
	 */
	public void stageLines(String path, java.util.Set<String> keys) {
		// Set.copyOf takes a snapshot of the caller's set before the work moves to another thread.
		// It rejects null elements.
		java.util.Set<String> copy = java.util.Set.copyOf(keys);
		run(null, repo -> {
			repo.stageLines(path, copy);
			return null;
		}, unused -> {
		});
	}

	public void unstageLines(String path, java.util.Set<String> keys) {
		java.util.Set<String> copy = java.util.Set.copyOf(keys);
		run(null, repo -> {
			repo.unstageLines(path, copy);
			return null;
		}, unused -> {
		});
	}

	/**
	 * Throws away single lines (or a complete hunk) of the working tree. Like {@link #reset}, the
	 * working tree is backed up first when the settings ask for it; the toast then offers an undo.
	 */
	public void discardLines(String path, java.util.Set<String> keys, boolean hunk) {
		java.util.Set<String> copy = java.util.Set.copyOf(keys);
		// This English wording goes into the backup description. The toast text is localized
		// separately below.
		String what = hunk ? "a hunk"
				: copy.size() == 1 ? "1 line" : copy.size() + " lines";
		boolean backup = host.appSettings().resetBackup;
		run(null, repo -> {
			BackupInfo saved = null;
			if (backup) {
				// The backup is made before anything is discarded. If it fails, the GitException
				// below aborts the whole action and the lines stay.
				try {
					saved = repo.createBackup(DISCARD_BACKUPS, "Before discarding " + what + " of " + path);
				} catch (GitException notTheUserCall) {
					throw new GitException("Nothing was discarded, because the backup failed: "
							+ notTheUserCall.getMessage()
							+ " (Settings → Git → Confirmations can switch the backup off)", notTheUserCall);
				}
			}
			repo.discardLines(path, copy);
			// pruneBackups only logs its own failures, so pruning old backups never fails the
			// discard that already happened.
			pruneBackups(repo);
			return saved;
		}, saved -> {
			String text = hunk ? I18n.t("Discarded the hunk")
					: copy.size() == 1 ? I18n.t("Discarded 1 line")
							: I18n.t("Discarded {0} lines", copy.size());
			if (saved == null) {
				host.toast(text, Tone.INFO);
				return;
			}
			LOG.info("[{}] {} of {} (backup {})", workTree.getFileName(), text, path, saved.ref());
			host.toast(text, Tone.INFO, I18n.t("Undo"), () -> undoReset(saved));
		});
	}

	/** Commit staged (or all, if nothing is staged) the file changes with the given message. */
	public void commit(String summary, String description, Runnable onSuccess) {
		long conflicts = state.wip.stream().filter(f -> f.status() == 'U').count();
		boolean anyStaged = state.wip.stream().anyMatch(FileChange::staged);
		if (conflicts > 0) {
			host.toast(I18n.t("{0} file(s) still have conflicts: resolve them and stage them before committing.",
					conflicts), Tone.ERROR);
			return;
		}
		// The count in the message follows the same rule: the staged files, or the whole list when
		// nothing is staged.
		int count = (int) (anyStaged ? state.wip.stream().filter(FileChange::staged).count() : state.wip.size());
		// "Everything" means every path in the working-tree list, untracked files included.
		List<String> all = state.wip.stream().map(FileChange::path).toList();
		// A description is appended after one blank line, in the usual Git form
		// "summary\n\ndescription". A blank description keeps only the summary.
		String message = description == null || description.isBlank() ? summary : summary + "\n\n" + description;
		// The branch name is read on the FX thread before the work starts, because a reload may
		// change state.head before the callback runs.
		String head = state.head;
		// Everything is staged only when nothing is staged and no merge is in progress. A merge
		// commit is made from the index exactly as it is, and that index already holds the
		// resolved files.
		boolean stageAll = !anyStaged && !state.mergeInProgress;
		run(null, repo -> {
			if (stageAll) {
				repo.stage(all);
			}
			return repo.commit(message, false);
		}, id -> {
			// label edits made on the commit form land on the commit they now describe
			if (!state.pendingLabels.isEmpty()) {
				// The pending labels are copied and cleared before setLabels, so they are applied
				// once, to the new commit.
				java.util.Set<String> chosen = new java.util.LinkedHashSet<>(state.pendingLabels);
				state.pendingLabels.clear();
				setLabels(id, chosen);
			}
			ok(state.mergeInProgress ? I18n.t("Merge committed on {0}", head)
					: I18n.n(count, "Committed {0} file to {1}", "Committed {0} files to {1}", count, head));
			state.sel = "wip"; // after the commit the view of the file changes is shown again
			onSuccess.run();
		});
	}

	/**
	 * The <tt>HEAD</tt> commit's message (summary and body) — for amending it. Loaded in the
	 * background. {@code null} if there is no commit to amend or it cannot be read.
	 */
	public void loadHeadMessage(java.util.function.Consumer<String[]> onMessage) {
		Commit head = state.headCommit();
		if (head == null) {
			onMessage.accept(null);
			return;
		}
		service.commitDetails(workTree, head.id()).whenComplete((details, failure) -> Platform.runLater(
				() -> onMessage.accept(failure != null ? null : new String[] { details.info().summary(),
						details.body() })));
	}

	/**
	 * Amend the <tt>HEAD</tt> commit with the staged changes and the given message. The commit id
	 * changes, so the selection and the labels follow the new one.
	 * <p>
	 * Refuses while files still have conflicts.
	 */
	public void amend(String summary, String description, Runnable onSuccess) {
		if (state.wip.stream().anyMatch(f -> f.status() == 'U')) {
			host.toast("Resolve the conflicts first.", Tone.ERROR);
			return;
		}
		String message = description == null || description.isBlank() ? summary : summary + "\n\n" + description;
		Commit head = state.headCommit();
		String oldId = head == null ? null : head.id();
		String branch = state.head;
		// A commit without parents is the root commit, whose id is the repository key of the label
		// index.
		boolean root = head != null && head.parents().isEmpty();
		// The root commit's id is the repository's key in the label index: rewriting it would
		// detach the labels of every commit.
		if (root && host.labels().enabled() && !state.labelRepoKey.isEmpty()
				&& state.commits.stream().anyMatch(c -> !host.labels().labelsOf(state.labelRepoKey, c.id()).isEmpty())) {
			host.toast("The first commit identifies this repository in the label index: amending "
					+ "it would detach the labels of all commits.", Tone.ERROR);
			return;
		}
		run(null, repo -> repo.commit(message, true), id -> {
			// the root commit was rewritten, so the repository key has to be read again
			if (root) {
				// The key is cleared before loadLabelKey, which returns early while a key is set.
				// The rewritten root commit gives a new key.
				state.labelRepoKey = "";
				loadLabelKey();
			}
			// Labels follow their commit: the ones recorded under the old id now sit on `id` — plus
			// whatever was chosen on the commit form
			java.util.Set<String> labels = new java.util.LinkedHashSet<>(state.pendingLabels);
			if (oldId != null && !state.labelRepoKey.isEmpty()) {
				host.labels().labelsOf(state.labelRepoKey, oldId).forEach(l -> labels.add(l.id()));
			}
			state.pendingLabels.clear();
			if (!labels.isEmpty()) {
				setLabels(id, labels);
			}
			ok(I18n.t("Amended the last commit on {0}", branch));
			state.sel = id;
			state.selection.clear();
			onSuccess.run();
		});
	}

	/**
	 * Open one file of a commit: a copy is written by {@link OpenedFiles} and handed to
	 * {@link Host#openFile}.
	 */
	public void openFileOfCommit(String commitId, String path) {
		withCopyOfCommitFile(commitId, path, host::openFile);
	}

	/**
	 * Loads one file as UTF-8 text; "wip" reads the working tree. {@code null} when the file does
	 * not exist, cannot be read or contains a NUL byte (binary), or on failure.
	 */
	public void loadFileText(String sel, String path, java.util.function.Consumer<String> onText) {
		service.submit(workTree, repo -> {
			byte[] bytes;
			if ("wip".equals(sel)) {
				Path file = workTree.resolve(path);
				bytes = Files.isRegularFile(file) ? readBytes(file) : null;
			} else {
				bytes = repo.fileAtCommit(sel, path).orElse(null);
			}
			if (bytes == null) {
				return null;
			}
			// One NUL byte anywhere is enough to treat the file as binary and return null.
			for (byte b : bytes) {
				if (b == 0) {
					return null; // binary
				}
			}
			return new String(bytes, StandardCharsets.UTF_8);
		}).whenComplete((text, failure) -> Platform.runLater(() -> onText.accept(failure != null ? null : text)));
	}

	/**
	 * The two sides of an image diff: the new side as of <tt>newSel</tt> ("wip" reads the file on
	 * disk), the old side as of <tt>oldRef</tt>. An old ref that cannot be read yields no old
	 * version: the image shows as added.
	 */
	public void loadImages(String newSel, String oldRef, String path,
			java.util.function.Consumer<ImageFiles.Versions> onLoaded) {
		service.submit(workTree, repo -> {
			ImageFiles.Version after;
			if ("wip".equals(newSel)) {
				Path file = workTree.resolve(path);
				after = Files.isRegularFile(file) ? workTreeVersion(file) : null;
			} else {
				after = repo.fileAtCommit(newSel, path).map(ImageFiles.Version::of).orElse(null);
			}
			ImageFiles.Version before = null;
			// Without an old ref there is no old side. A GitException while reading the old side
			// also leaves it empty, and the image then shows as added.
			if (oldRef != null) {
				try {
					before = repo.fileAtCommit(oldRef, path).map(ImageFiles.Version::of).orElse(null);
				} catch (GitException noEarlierVersion) {
					before = null;
				}
			}
			return new ImageFiles.Versions(before, after);
		})
				.whenComplete((versions, failure) -> Platform.runLater(() -> onLoaded
						.accept(failure != null ? null : versions)));
	}

	/**
	 * Working-tree side of an image diff: files above 20 MB only report their size, smaller ones
	 * are read whole. {@code null} if the file cannot be read.
	 */
	private static ImageFiles.Version workTreeVersion(Path file) {
		try {
			long size = Files.size(file);
			// 20L << 20 is 20,971,520 bytes. A larger file gets a Version with null bytes and only
			// its size.
			if (size > 20L << 20) {
				return new ImageFiles.Version(null, size);
			}
			return ImageFiles.Version.of(java.nio.file.Files.readAllBytes(file));
		} catch (java.io.IOException e) {
			return null;
		}
	}

	private static byte[] readBytes(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/**
	 * Write one file as of a commit to a copy via {@link OpenedFiles}, then hand the copy to the
	 * callback. A file that is not in the commit is reported in the status bar.
	 */
	public void withCopyOfCommitFile(String commitId, String path, Consumer<Path> then) {
		service.submit(workTree, repo -> repo.fileAtCommit(commitId, path)
				.map(bytes -> {
					try {
						return OpenedFiles.write(OpenedFiles.root(), commitId, path, bytes);
					} catch (java.io.IOException e) {
						throw new GitException("Cannot write a copy of " + path + ": " + e.getMessage(), e);
					}
				}))
				.whenComplete((copy, failure) -> Platform.runLater(() -> {
					if (failure != null) {
						logFailure("Cannot open a file of a commit", failure);
						host.toast(message(failure), Tone.ERROR);
					} else if (copy.isEmpty()) {
						host.toast(I18n.t("{0} is not in this commit.", path), Tone.INFO);
					} else {
						then.accept(copy.get());
					}
				}));
	}

	/**
	 * Append the patterns to an ignore file, one after another; the message names what happened,
	 * down to "all were ignored already".
	 */
	public void ignore(IgnoreFile.Target target, List<String> patterns, List<String> samplePaths) {
		run(null, repo -> writeIgnore(target, patterns, samplePaths), outcomes -> host
				.toast(ignoreMessage(target, outcomes), Tone.INFO));
	}

	/**
	 * Untrack files and ignore them: the untracking runs first, and the removal lands in the
	 * working-tree list, ready to commit.
	 */
	public void stopTrackingAndIgnore(IgnoreFile.Target target, List<String> paths) {
		run(null, repo -> {
			repo.untrack(paths);
			return writeIgnore(target, paths.stream().map(p -> IgnoreFile.exact(p, false)).toList(), paths);
		}, outcomes -> host.toast(
				I18n.n(paths.size(), "Stopped tracking {0} file.", "Stopped tracking {0} files.", paths.size()) + " "
						+ ignoreMessage(target, outcomes) + " "
						+ I18n.t("The removal from the repository is in the working tree list, ready to commit."),
				Tone.INFO));
	}

	/** On the worker: append the patterns in order. */
	private List<IgnoreFile.Outcome> writeIgnore(IgnoreFile.Target target, List<String> patterns,
			List<String> samplePaths) {
		List<IgnoreFile.Outcome> outcomes = new java.util.ArrayList<>();
		try {
			for (String pattern : patterns) {
				outcomes.add(IgnoreFile.add(target.in(workTree), pattern, samplePaths));
			}
		} catch (java.io.IOException e) {
			throw new GitException("Cannot write " + target.file + ": " + e.getMessage(), e);
		}
		return outcomes;
	}

	/** The status-bar words of an ignore result. */
	static String ignoreMessage(IgnoreFile.Target target, List<IgnoreFile.Outcome> outcomes) {
		// With exactly one new line, the pattern is named. With more, only their number is given.
		List<IgnoreFile.Outcome> added = outcomes.stream().filter(IgnoreFile.Outcome::added).toList();
		if (added.size() == 1) {
			return "Added `" + added.get(0).pattern() + "` to " + target.file + ".";
		}
		if (added.size() > 1) {
			return "Added " + added.size() + " lines to " + target.file + ".";
		}
		// When nothing was added, the first outcome names the pattern that already covers the
		// path.
		IgnoreFile.Outcome first = outcomes.get(0);
		return outcomes.size() == 1
				? "Already ignored by `" + first.coveredBy() + "` in " + target.file + "."
				: "All " + outcomes.size() + " were ignored already by " + target.file + ".";
	}

	/** Throw away the file changes (tracked → back to the last commit, untracked → delete). */
	public void discardFiles(List<FileChange> files) {
		List<String> paths = files.stream().map(FileChange::path).toList();
		List<String> untracked = files.stream().filter(DiscardPlan::isUntracked).map(FileChange::path).toList();
		boolean trash = host.appSettings().discardToTrash;
		// The counts in the message come from the file list, not from the trash moves.
		int deleted = untracked.size();
		int discarded = paths.size() - deleted;
		run(null, repo -> {
			List<String> rest = new java.util.ArrayList<>(paths);
			// Only untracked files go to the trash. A file whose trash move fails stays in the
			// rest and is deleted by the discard below.
			if (trash) {
				// Only what could be moved to the trash is spared — if a trash move fails,
				// the file is deleted like the rest
				for (String p : untracked) {
					if (Trash.move(workTree.resolve(p))) {
						rest.remove(p);
					}
				}
			}
			if (!rest.isEmpty()) {
				repo.discard(rest);
			}
			return null;
		}, unused -> host.toast(DiscardPlan.done(discarded, deleted), Tone.INFO));
	}

	/**
	 * Restore working-tree content for the given paths. Generic sibling of
	 * {@link #discardFiles(List)} for panels that know the paths but not
	 * the {@link FileChange} objects.
	 */
	public void discard(java.util.Collection<String> paths) {
		java.util.List<String> copy = java.util.List.copyOf(paths);
		run(null, repo -> {
			repo.discard(copy);
			return null;
		}, unused -> host.toast("Discarded local changes", Tone.ERROR));
	}

	/** Stash the file changes — then they are gone from the working tree list. */
	public void stash() {
		int n = state.wip.size();
		run(null, repo -> {
			repo.stashPush(null, true); // include untracked files
			return null;
		}, unused -> ok(I18n.n(n, "Stashed {0} change", "Stashed {0} changes", n)));
	}

	/** Stash with the message and the options from the dialog. */
	public void stash(String message, StashOptions options) {
		// A stash limited to certain paths counts those paths; otherwise the whole working-tree
		// list is counted.
		int n = options.paths().isEmpty() ? state.wip.size() : options.paths().size();
		run(null, repo -> {
			repo.stashPush(message, options);
			return null;
		}, unused -> ok(I18n.n(n, "Stashed {0} change", "Stashed {0} changes", n)));
	}

	/** Apply only — the stash stays. */
	public void applyStash(int index) {
		run(null, repo -> {
			repo.stashApply(index);
			return null;
		}, unused -> ok(I18n.t("Applied stash@{{0}} (it is still on the stash)", index)));
	}

	/** Make a branch from a stash and remove the stash. */
	public void stashBranch(int index, String branch) {
		run(null, repo -> {
			repo.stashBranch(index, branch);
			return null;
		}, unused -> ok(I18n.t(
				"Made the branch {0} from stash@{{1}} and removed the stash", branch, index)));
	}

	/** Load the details of a stash for the preview card. */
	public void loadStashDetails(int index, java.util.function.Consumer<StashDetails> then) {
		service.submit(workTree, repo -> repo.stashDetails(index))
				.whenComplete((details, failure) -> Platform.runLater(() -> {
					if (failure != null) {
						logFailure("Cannot read the stash", failure);
						host.toast(I18n.t("Cannot read the stash: {0}", message(failure)), Tone.ERROR);
					} else {
						then.accept(details);
					}
				}));
	}

	/** Diff lines of one path in a stash commit. */
	public void loadStashDiff(String commitId, String path,
			java.util.function.Consumer<List<DiffLine>> then) {
		int context = host.settings().diffContext;
		service.submit(workTree, repo -> repo.diff(new DiffTarget.OfCommit(commitId), path, context))
				.thenApply(SnapshotMapper::diffLines)
				.whenComplete((lines, failure) -> Platform.runLater(() -> then.accept(
						failure != null
								? List.of(new DiffLine('@', null, null, "Cannot compute the diff: " + message(failure)))
								: lines)));
	}

	/** Apply and drop the stash. */
	public void popStash(int index) {
		run(null, repo -> {
			repo.stashPop(index);
			return null;
		}, unused -> ok(I18n.t("Popped stash@{{0}}", index)));
	}

	public void dropStash(int index) {
		run(null, repo -> {
			repo.stashDrop(index);
			return null;
		}, unused -> host.toast(I18n.t("Dropped stash@{{0}}", index), Tone.INFO));
	}

	/** Check out the chosen local branch. */
	public void checkout(String branch) {
		run(null, repo -> {
			repo.checkout(branch);
			return null;
		}, unused -> ok(I18n.t("Switched to branch {0}", branch)));
	}

	/**
	 * Check out a remote-tracking branch; the backend returns the name of the local branch that
	 * was checked out, and the status bar names it.
	 */
	public void checkoutRemote(String remote, String branch) {
		// When the local branch has the remote branch's name, the message also names what it
		// tracks.
		run(null, repo -> repo.checkoutRemoteBranch(remote, branch), local -> ok(local.equals(branch)
				? I18n.t("Switched to branch {0} (tracking {1}/{2})", local, remote, branch)
				: I18n.t("Switched to branch {0}", local)));
	}

	/** Create a branch from <tt>startCommit</tt>, optionally switching to it. */
	public void createBranch(String name, String startCommit, boolean checkout) {
		run(null, repo -> {
			repo.createBranch(name, startCommit, checkout);
			return null;
		}, unused -> ok(checkout ? "Created and switched to " + name : "Created branch " + name));
	}

	/**
	 * Delete a branch — a regular deletion refuses a branch that is not fully merged; instead of
	 * showing the error toast, this hands that case back to the caller through
	 * <tt>onNotMerged</tt>.
	 */
	public void deleteBranch(String name, boolean force, Runnable onNotMerged) {
		service.submit(workTree, repo -> {
			repo.deleteBranch(name, force);
			return null;
		}).whenComplete((unused, failure) -> Platform.runLater(() -> {
			if (failure == null) {
				ok(I18n.t("Deleted branch {0}", name));
			} else if (!force && message(failure).contains("not fully merged")) {
				onNotMerged.run();
			} else {
				logFailure("Cannot delete branch " + name, failure);
				host.toast(message(failure), Tone.ERROR);
			}
			// The model is reloaded after success, failure and the not-merged case alike.
			reload();
		}));
	}

	/** Merge the given branch into the current HEAD, with the message from the merge template (if any). */
	public void merge(String branch) {
		String into = state.head;
		String message = MessageTemplates.render(host.appSettings().mergeTemplate,
				MessageTemplates.Context.merge(String.valueOf(workTree.getFileName()), branch, into));
		// A template that renders blank passes null, so the repository's own merge message is
		// used.
		String template = message.isBlank() ? null : message;
		run(null, repo -> repo.merge(branch, MergeMode.DEFAULT, template),
				result -> reportMerge(result, branch, into));
	}

	/**
	 * Merge with the message from the preparation dialog. An empty message falls back to
	 * {@link #merge(String)}.
	 */
	public void merge(String branch, String message) {
		if (message == null || message.isBlank()) {
			merge(branch);
			return;
		}
		String into = state.head;
		// A non-blank dialog message is used as given, without leading or trailing whitespace.
		run(null, repo -> repo.merge(branch, MergeMode.DEFAULT, message.strip()),
				result -> reportMerge(result, branch, into));
	}

	/**
	 * The AI prompt for a merge message: the repository name, the prompt template (language
	 * preference already injected), the merge-message template, and the summaries of the commits
	 * the merge would bring — capped so a huge merge cannot balloon the prompt.
	 */
	public java.util.concurrent.CompletableFuture<String> mergeMessagePrompt(
			String source, String target, String kind) {
		String repoName = repoName();
		String template = PromptTemplates.withLanguage(
				host.ai().templates().get("merge-message"), host.appSettings().commitMessageLanguage);
		String messageTemplate = host.appSettings().mergeTemplate;
		int limit = 40;
		return service.submit(workTree, repo -> {
			var commits = repo.commitsBetween(target, source);
			StringBuilder list = new StringBuilder();
			int n = 0;
			for (var c : commits) {
				// With 55 commits, 40 summaries are listed, followed by "… and 15 more".
				if (++n > limit) {
					list.append("… and ").append(commits.size() - limit).append(" more\n");
					break;
				}
				list.append("- ").append(c.summary()).append('\n');
			}
			// A merge that brings no commits still fills {commits}, with "(none)".
			if (commits.isEmpty()) {
				list.append("(none)\n");
			}
			// The replacements run one after another on the whole text. A value inserted earlier
			// that contains a later placeholder, such as "{commits}", is replaced as well.
			return template
					.replace("{repo}", repoName)
					.replace("{source}", source)
					.replace("{target}", target)
					.replace("{kind}", kind)
					.replace("{template}", messageTemplate == null ? "" : messageTemplate)
					.replace("{commits}", list.toString());
		});
	}

	/** Flat file list of the tree a selection points at — null on failure; "wip" lists the HEAD tree. */
	public void loadFilePaths(String sel, java.util.function.Consumer<List<String>> then) {
		// A repository without commits has no HEAD tree. An empty list is returned instead of a
		// failure.
		service.submit(workTree, repo -> repo.log(1).isEmpty()
				? java.util.List.<String>of()
				: repo.filesAt("wip".equals(sel) ? "HEAD" : sel))
				.whenComplete((paths, failure) -> Platform.runLater(() -> then.accept(failure != null ? null : paths)));
	}

	/** Bytes of one file as of a commit; "wip" reads the working tree. No size cap. */
	public void loadFileBytes(String sel, String path, java.util.function.Consumer<byte[]> then) {
		service.submit(workTree, repo -> {
			if ("wip".equals(sel)) {
				// Confined to the work tree: a path that leads outside of it reads nothing
				Path file = workTree.resolve(path).normalize();
				return file.startsWith(workTree.normalize()) && java.nio.file.Files.isRegularFile(file)
						? readBytes(file)
						: null;
			}
			return repo.fileAtCommit(sel, path).orElse(null);
		}).whenComplete((bytes, failure) -> Platform.runLater(() -> then.accept(failure != null ? null : bytes)));
	}

	/** Blame of one file; "wip" blames HEAD. On failure the lines are null and the message is given. */
	public void loadBlame(String revision, String path, BlameOptions options,
			BiConsumer<List<BlameLine>, String> then) {
		// The working-tree selection blames HEAD, not the file on disk.
		service.submit(workTree, repo -> repo.blame("wip".equals(revision) ? "HEAD" : revision, path, options))
				.whenComplete((lines, failure) -> Platform.runLater(() -> then.accept(
						failure != null ? null : lines,
						failure != null ? message(failure) : "")));
	}

	/** History of one path, capped by <tt>limit</tt>; the completion marshals back to the FX thread. */
	public void loadFileHistory(String path, boolean follow, int limit,
			java.util.function.BiConsumer<List<FileCommit>, String> then) {
		service.submit(workTree, repo -> repo.fileHistory(path, follow, limit))
				.whenComplete((commits, failure) -> Platform.runLater(() -> then.accept(
						failure != null ? null : commits,
						failure != null ? message(failure) : "")));
	}

	/** Per-commit statistics, up to <tt>limit</tt> commits. */
	public void loadCommitStats(int limit, java.util.function.Consumer<List<CommitStat>> then) {
		run(null, repo -> repo.commitStats(limit), then);
	}

	/**
	 * Line counts of the files in the HEAD tree, at most {@link #CODE_FILES_LIMIT} files. An empty
	 * repository yields empty metrics; null on failure.
	 */
	public void loadCodeMetrics(java.util.function.Consumer<CodeMetrics> then) {
		service.submit(workTree, repo -> {
			boolean unborn = repo.log(1).isEmpty();
			if (unborn) {
				return CodeMetrics.of(java.util.Map.of(), false);
			}
			List<String> paths = repo.filesAt("HEAD");
			java.util.Map<String, Integer> lines = new java.util.LinkedHashMap<>();
			int seen = 0;
			for (String path : paths) {
				// The first 20,000 paths are counted and the loop stops at path 20,001. The
				// truncated flag is set when the tree holds more paths than that.
				if (++seen > CODE_FILES_LIMIT) {
					break;
				}
				int n = CodeMetrics.countLines(repo.fileAtCommit("HEAD", path).orElse(null));
				// Files whose count is negative are left out of the metrics.
				if (n >= 0) {
					lines.put(path, n);
				}
			}
			return CodeMetrics.of(lines, paths.size() > CODE_FILES_LIMIT);
		}).whenComplete((m, failure) -> Platform.runLater(() -> then.accept(failure != null ? null : m)));
	}

	/** Most files whose lines are counted by {@link #loadCodeMetrics}. */
	static final int CODE_FILES_LIMIT = 20_000;

	/** Write CHANGELOG.md at the root of the work tree, optionally staging it. */
	public void writeChangelog(String content, boolean stage) {
		run(null, repo -> {
			try {
				java.nio.file.Files.writeString(workTree.resolve("CHANGELOG.md"), content,
						java.nio.charset.StandardCharsets.UTF_8);
			} catch (java.io.IOException e) {
				throw new GitException("Cannot write CHANGELOG.md: " + e.getMessage());
			}
			if (stage) {
				repo.stage(List.of("CHANGELOG.md"));
			}
			return null; // reload picks up the written and staged file
		}, unused -> ok(stage ? I18n.t("{0} is updated and staged", "CHANGELOG.md")
				: I18n.t("{0} is updated", "CHANGELOG.md")));
	}

	/** The data of the given commits for the AI, loaded in the background. */
	public CompletableFuture<List<CommitData>> loadCommitData(List<String> ids) {
		AiConfig config = host.ai().config();
		return service.submit(workTree, repo -> CommitDataLoader.load(repo, ids, config));
	}

	/** The repository's folder name. */
	public String repoName() {
		return String.valueOf(workTree.getFileName());
	}

	/**
	 * The AI prompt for a commit message: the diffs of the staged files (or of all files when
	 * nothing is staged), without binary and excluded files and at most 30 files, plus the last
	 * five commit summaries.
	 */
	public java.util.concurrent.CompletableFuture<String> commitMessagePrompt() {
		AiConfig config = host.ai().config();
		String branch = state.head;
		String repoName = repoName();
		String template = PromptTemplates.withLanguage(
				host.ai().templates().get("commit-message"), host.appSettings().commitMessageLanguage);
		return service.submit(workTree, repo -> {
			List<StatusEntry> status = repo.status();
			// When any file is staged, the prompt uses the staged diff of the staged files only.
			// Otherwise it uses the whole working tree.
			boolean staged = status.stream().anyMatch(StatusEntry::staged);
			DiffTarget target = staged
					? new DiffTarget.Staged()
					: new DiffTarget.WorkingTree();
			StringBuilder diff = new StringBuilder();
			int count = 0;
			for (StatusEntry entry : status) {
				if ((staged && !entry.staged()) || PromptGuard.excluded(
						entry.path(), config.excludePatterns())) {
					continue; // same file set the backend commits
				}
				var file = repo.diff(target, entry.path());
				if (file.binary()) {
					continue;
				}
				// count is raised only after the binary check, so binary files do not use up the
				// limit. The 31st text file ends the loop.
				if (++count > 30) {
					break;
				}
				diff.append("--- ").append(entry.kind()).append(' ').append(entry.path()).append('\n')
						.append(file.hunks()).append('\n');
			}
			// The last five summaries, joined by line breaks. An empty history gives "".
			String history = repo.log(5).stream()
					.map(CommitInfo::summary).reduce((a, b) -> a + "\n" + b).orElse("");
			return template
					.replace("{repo}", repoName)
					.replace("{branch}", branch)
					.replace("{template}", host.appSettings().commitTemplate)
					.replace("{history}", history)
					.replace("{diff}", diff.toString());
		});
	}

	/**
	 * The AI prompt for the labels of the commit that is made: the paths of the staged files (of
	 * all files when nothing is staged) with the lines added and removed, without binary and
	 * excluded files; {@code labels} and {@code hint} are the label names and the hints' labels.
	 */
	public CompletableFuture<String> labelSuggestionPrompt(String labels, String hint) {
		AiConfig config = host.ai().config();
		String branch = state.head;
		String repoName = repoName();
		String template = host.ai().templates().get("label-suggestion");
		return service.submit(workTree, repo -> {
			List<StatusEntry> status = repo.status();
			boolean staged = status.stream().anyMatch(StatusEntry::staged);
			DiffTarget target = staged ? new DiffTarget.Staged() : new DiffTarget.WorkingTree();
			StringBuilder files = new StringBuilder();
			for (StatusEntry entry : status) {
				if ((staged && !entry.staged()) || PromptGuard.excluded(entry.path(), config.excludePatterns())) {
					continue;
				}
				var file = repo.diff(target, entry.path());
				if (!file.binary()) {
					files.append(entry.kind()).append(' ').append(entry.path())
							.append(" +").append(file.hunks().lines().filter(l -> l.startsWith("+")).count())
							.append(" -").append(file.hunks().lines().filter(l -> l.startsWith("-")).count()).append('\n');
				}
			}
			return template.replace("{labels}", labels).replace("{repo}", repoName).replace("{branch}", branch)
					.replace("{hint}", hint).replace("{files}", files.toString());
		});
	}

	/**
	 * Resolve the repository's identity key for the label index, in the background: the id of the
	 * root commit. An empty key (a repository without commits) leaves the labels off.
	 */
	public void loadLabelKey() {
		// The key is loaded at most once: not while a key is known, not while the labels are off
		// and not while a load is running.
		if (!state.labelRepoKey.isEmpty() || !host.labels().enabled() || !state.loading.add("labelkey")) {
			return;
		}
		// A repository without commits has no root commit and gets the key "". The labels then
		// stay off.
		service.submit(workTree, repo -> repo.rootCommitId().orElse(""))
				.whenComplete((key, failure) -> Platform.runLater(() -> {
					state.loading.remove("labelkey");
					if (failure != null) {
						logFailure("Cannot identify the repository for the labels", failure);
						return;
					}
					String known = state.labelRepoKey;
					state.labelRepoKey = key;
					// The view is repainted only when the key changed.
					if (!key.equals(known)) {
						refresh.run();
					}
				}));
	}

	/** Replace the labels of one commit in the label index. */
	public void setLabels(String commitId, Set<String> labelIds) {
		// Without a repository key nothing is written; the toast explains why.
		if (state.labelRepoKey.isEmpty()) {
			host.toast("Labels need a repository with at least one commit.", Tone.INFO);
			return;
		}
		try {
			host.labels().setLabels(state.labelRepoKey, commitId, labelIds);
		} catch (IOException e) {
			LOG.warn("[{}] Cannot write the label index {}: {}", workTree.getFileName(), host.labels().file(),
					e.getMessage());
			host.toast(I18n.t("The labels could not be saved to {0}: {1}", host.labels().file(), e.getMessage()),
					Tone.ERROR);
		}
		// The view is repainted after a failed write too.
		refresh.run();
	}

	// ----- rebase -----

	public void rebase(String onto) {
		String branch = state.head;
		run(null, repo -> repo.rebase(onto), result -> reportRebase(result, "Rebased " + branch + " onto " + onto));
	}

	public void rebaseInteractive(String onto, List<RebaseStep> steps) {
		String branch = state.head;
		run(null, repo -> repo.rebaseInteractive(onto, steps),
				result -> reportRebase(result, "Rebased " + branch + " onto " + onto));
	}

	public void rebaseContinue() {
		run(null, GitRepository::rebaseContinue, result -> reportRebase(result, "Rebase finished"));
	}

	public void rebaseSkip() {
		run(null, GitRepository::rebaseSkip,
				result -> reportRebase(result, "Rebase finished (the skipped commit is left out)"));
	}

	public void rebaseAbort() {
		run(null, repo -> {
			repo.rebaseAbort();
			return null;
		}, unused -> host.toast("Rebase aborted: the branch is as it was", Tone.INFO));
	}

	private void reportRebase(RebaseResult result, String done) {
		switch (result.status()) {
			case DONE -> ok(done);
			case UP_TO_DATE -> host.toast("Already up to date: nothing to rebase", Tone.INFO);
			case CONFLICTS -> host.toast(I18n.t(
					"The rebase stopped: conflicts in {0}. Resolve them, then press Continue — or skip the commit, or abort.",
					String.join(", ", result.conflicts())), Tone.ERROR);
			default -> {
			}
		}
	}

	// ----- cherry-pick, revert -----

	public void cherryPick(List<String> commitIds, boolean recordOrigin, boolean noCommit, int mainline) {
		cherryPick(commitIds, recordOrigin, noCommit, mainline, false);
	}

	/** The commits whose labels go to their picked copies once the cherry-pick is done. */
	private List<String> labelSources = List.of();
	static final String RESET_BACKUPS = "reset";
	static final String DISCARD_BACKUPS = "discarded";

	public void cherryPick(List<String> commitIds, boolean recordOrigin, boolean noCommit, int mainline,
			boolean copyLabels) {
		// Labels are copied only for picks that create commits, and only while the label index is
		// on and has a repository key. List.copyOf takes a snapshot of the caller's list.
		labelSources = copyLabels && !noCommit && !state.labelRepoKey.isEmpty() && host.labels().enabled()
				? List.copyOf(commitIds) : List.of();
		runSequence(repo -> repo.cherryPick(commitIds, recordOrigin, noCommit, mainline), SequenceKind.CHERRY_PICK,
				noCommit, true);
	}

	public void revert(List<String> commitIds, boolean noCommit, int mainline) {
		// A revert never carries labels, so sources left over from an earlier pick are dropped
		// here.
		labelSources = List.of();
		runSequence(repo -> repo.revert(commitIds, noCommit, mainline), SequenceKind.REVERT, noCommit, true);
	}

	public void sequenceContinue() {
		// The kind comes from the state, and started is false, so the "It changes nothing" note is
		// shown only for the run that began the sequence.
		runSequence(GitRepository::sequenceContinue, state.sequence, false, false);
	}

	public void sequenceSkip() {
		runSequence(GitRepository::sequenceSkip, state.sequence, false, false);
	}

	public void sequenceAbort() {
		SequenceKind kind = state.sequence;
		labelSources = List.of();
		run(null, repo -> {
			repo.sequenceAbort();
			return null;
		}, unused -> host.toast(kind == SequenceKind.REVERT ? "Revert aborted: the branch is as it was"
				: "Cherry-pick aborted: the branch is as it was", Tone.INFO));
	}

	private void runSequence(Function<GitRepository, SequenceResult> step, SequenceKind kind, boolean noCommit,
			boolean started) {
		String branch = state.head;
		// The sources are read from labelSources when the step starts. That field survives a
		// conflict stop, so a later Continue or Skip still copies the labels of the whole pick.
		List<String> sources = labelSources;
		run(null, repo -> {
			SequenceResult result = step.apply(repo);
			// Copies are matched on the worker, right after the step, and only when it finished
			// without conflicts. A stopped pick has not written all its copies yet.
			Map<String, String> copies = !result.hasConflicts() && !sources.isEmpty() ? matchPicked(repo, sources)
					: Map.of();
			// An Object[] carries both results through run(), which hands on a single value.
			return new Object[] { result, copies };
		}, pair -> {
			SequenceResult result = (SequenceResult) pair[0];
			@SuppressWarnings("unchecked")
			Map<String, String> copies = (Map<String, String>) pair[1];
			// The sources are forgotten only once the sequence ends without conflicts. After a
			// stop they stay for the Continue or Skip that follows.
			if (!result.hasConflicts()) {
				labelSources = List.of();
			}
			reportSequence(kind, result, branch, noCommit, started);
			copyLabels(copies);
		});
	}

	/**
	 * Finds the picked copy of each source among the recent commits: same author time and same
	 * summary. Returns copy id → source id.
	 */
	private static Map<String, String> matchPicked(GitRepository repo, List<String> sources) {
		Map<String, String> copies = new LinkedHashMap<>();
		// How far back to look grows with the number of sources. With 10 sources max(50, 30) reads
		// 50 commits; with 30 sources it reads 90.
		List<CommitInfo> recent = repo.log(Math.max(50, sources.size() * 3));
		for (String source : sources) {
			CommitInfo original = repo.commitDetails(source).info();
			for (CommitInfo c : recent) {
				// The sources themselves and copies that are already matched are skipped. Two
				// sources with the same author time and summary then map to two different copies.
				if (!sources.contains(c.id()) && !copies.containsKey(c.id())
						&& c.authorTime().equals(original.authorTime()) && c.summary().equals(original.summary())) {
					copies.put(c.id(), source);
					break;
				}
			}
		}
		return copies;
	}

	private void copyLabels(Map<String, String> copies) {
		if (copies.isEmpty() || state.labelRepoKey.isEmpty()) {
			return;
		}
		int n = 0;
		for (Map.Entry<String, String> e : copies.entrySet()) {
			Set<String> ids = host.labels().labelsOf(state.labelRepoKey, e.getValue()).stream().map(l -> l.id())
					.collect(Collectors.toCollection(LinkedHashSet::new));
			// Sources without labels are skipped and do not count in the message.
			if (ids.isEmpty()) {
				continue;
			}
			try {
				host.labels().setLabels(state.labelRepoKey, e.getKey(), ids);
				n++;
			} catch (IOException ex) {
				LOG.warn("[{}] Cannot write the label index {}: {}", workTree.getFileName(), host.labels().file(),
						ex.getMessage());
			}
		}
		if (n > 0) {
			host.toast(I18n.n(n, "The labels of {0} commit were copied to its copy.",
					"The labels of {0} commits were copied to their copies.", n), Tone.INFO);
			refresh.run();
		}
	}

	private void reportSequence(SequenceKind kind, SequenceResult result, String branch, boolean noCommit,
			boolean started) {
		boolean revert = kind == SequenceKind.REVERT;
		if (result.hasConflicts()) {
			host.toast(I18n.t(revert
					? "The revert stopped: conflicts in {0}. Resolve them, then press Continue — or skip the commit, or abort."
					: "The cherry-pick stopped: conflicts in {0}. Resolve them, then press Continue — or skip the commit, or abort.",
					String.join(", ", result.conflicts())), Tone.ERROR);
			return;
		}
		if (noCommit) {
			ok(revert ? "The changes that undo the commit are in your working tree"
					: "The changes of the commit are in your working tree");
			return;
		}
		if (result.applied() > 0) {
			ok(revert
					? I18n.n(result.applied(), "Reverted {0} commit on {1}", "Reverted {0} commits on {1}",
							result.applied(), branch)
					: I18n.n(result.applied(), "Cherry-picked {0} commit onto {1}",
							"Cherry-picked {0} commits onto {1}", result.applied(), branch));
		}
		if (result.skipped() > 0) {
			host.toast(I18n.n(result.skipped(), "{0} commit was left out.", "{0} commits were left out.",
					result.skipped()) + (started && result.applied() == 0
							? " " + I18n.t("It changes nothing: the branch has it already.") : ""), Tone.INFO);
		}
	}

	/** Squash the last <tt>count</tt> commits into one with the given message. */
	public void squash(int count, String message) {
		run(null, repo -> repo.squashLast(count, message), id -> {
			state.sel = id;
			state.selection.clear();
			ok(I18n.t("Squashed {0} commits into one", count));
		});
	}

	// ----- conflicts -----

	/**
	 * Resolve the conflict of one file: binary files and files deleted on one side ask which
	 * version to keep, text files go to the external merge tool (when configured) or the internal one.
	 */
	public void resolve(String path) {
		service.submit(workTree, repo -> repo.conflictVersions(path))
				.whenComplete((versions, failure) -> Platform.runLater(() -> {
					if (failure != null) {
						logFailure("Cannot read the conflict in " + path, failure);
						host.toast(I18n.t("Cannot read the conflict: {0}", message(failure)), Tone.ERROR);
						return;
					}
					AppSettings app = host.appSettings();
					boolean text = !versions.binary() && !versions.deletedOnOneSide();
					if (versions.binary()) {
						askVersion(path, versions, "This is a binary file: it cannot be merged line by line.",
								"Use their version instead of ours", false);
					} else if (versions.deletedOnOneSide()) {
						// A null "ours" means our side deleted the file. The other side is then
						// the one that exists.
						boolean oursDeleted = versions.ours() == null;
						askVersion(path, versions,
								oursDeleted ? "You deleted this file, they changed it."
										: "They deleted this file, you changed it.",
								"Delete the file (otherwise keep the version that exists)", true);
					} else if (text && app.mergeTool == AppSettings.MergeToolMode.EXTERNAL
							&& !app.externalMergeCommand.isBlank()) {
						runExternal(path, versions, app.externalMergeCommand);
					} else {
						showInternal(path, versions);
					}
				}));
	}

	private void showInternal(String path, ConflictVersions versions) {
		// One charset is picked for all three sides, and the resolved text is encoded with that
		// same charset when it is written back.
		Charset charset = MergeSession.charsetOf(versions.base(), versions.ours(), versions.theirs());
		MergeSession session = new MergeSession(MergeSession.text(versions.base(), charset),
				MergeSession.text(versions.ours(), charset), MergeSession.text(versions.theirs(), charset),
				oursName(), theirsName(), charset);
		Function<String, CompletableFuture<String>> ai = null;
		// the AI only sees files that the settings allow it to see
		boolean allowed = host.ai() != null && host.ai().enabled() && host.appSettings().aiMergeEnabled
				&& !PromptGuard.excluded(path, host.ai().config().excludePatterns());
		if (allowed) {
			ai = prompt -> {
				host.aiBusy(true);
				return host.ai().ask(prompt, workTree).result().thenApply(answer -> answer.text())
						.whenComplete((answer, failure) -> Platform.runLater(() -> host.aiBusy(false)));
			};
		}
		host.showDialog(new MergeToolOverlay(path, session, oursName(), theirsName(),
				text -> writeResolved(path, text.getBytes(charset)), host::closeDialog, ai,
				allowed ? host.ai().templates().get("merge-resolve") : ""));
	}

	private void askVersion(String path, ConflictVersions versions, String why, String checkLabel,
			boolean deleteWhenChecked) {
		host.showModal(new ModalSpec(I18n.t("Resolve {0}", path), why + " Choose what to keep.",
				List.of(ModalSpec.Field.check("other", checkLabel, false)), "Resolve", false, values -> {
					boolean checked = "true".equals(values.get("other"));
					// For a deletion conflict, the checkbox means "delete the file". Unchecked
					// keeps whichever side still exists.
					if (deleteWhenChecked) {
						if (checked) {
							writeResolved(path, null);
						} else {
							writeResolved(path, versions.ours() != null ? versions.ours() : versions.theirs());
						}
					} else {
						// For a binary conflict, the checkbox picks their version. Unchecked keeps
						// ours.
						writeResolved(path, checked ? versions.theirs() : versions.ours());
					}
				}));
	}

	/** Write the resolved content (null deletes the file) and stage it. */
	void writeResolved(String path, byte[] content) {
		run(null, repo -> {
			try {
				Path file = workTree.resolve(path);
				// Null content deletes the file. Staging the path afterwards records the deletion
				// in the index.
				if (content == null) {
					Files.deleteIfExists(file);
				} else {
					Files.write(file, content);
				}
			} catch (IOException e) {
				throw new GitException("Cannot write " + path + ": " + e.getMessage(), e);
			}
			repo.stage(List.of(path));
			return null;
		}, unused -> ok(I18n.t("Resolved {0}", path)));
	}

	/**
	 * Runs the external merge tool on a virtual thread; the file is staged only when the tool ends
	 * with code 0 and no conflict markers are left.
	 */
	private void runExternal(String path, ConflictVersions versions, String template) {
		Path merged = workTree.resolve(path);
		ExternalMergeTool.MergeFiles files;
		try {
			files = ExternalMergeTool.prepare(AppDirs.configDir().resolve("merge-tmp"), merged, versions.base(),
					versions.ours(), versions.theirs());
		} catch (IOException e) {
			host.toast(I18n.t("Cannot prepare the files for the merge tool: {0}", e.getMessage()), Tone.ERROR);
			return;
		}
		List<String> command = ExternalMergeTool.command(template, files);
		if (command.isEmpty()) {
			host.toast("The merge tool command in the settings is empty.", Tone.ERROR);
			return;
		}
		host.toast(I18n.t("Started {0} for {1} …", ExternalMergeTool.describe(command), path), Tone.INFO);
		LOG.info("[{}] Merge tool for {}: {}", workTree.getFileName(), path, ExternalMergeTool.describe(command));
		// ExternalMergeTool.run waits until the tool exits, so it runs off the FX thread. The
		// outcome goes back through Platform.runLater.
		Thread.startVirtualThread(() -> {
			boolean stage = false;
			String outcome;
			try {
				int code = ExternalMergeTool.run(command, workTree);
				// The file is staged only when the tool exits with 0 and no marker pair is left. A
				// tool that exits with 0 but leaves markers is reported, not staged.
				stage = code == 0 && !hasConflictMarkers(merged);
				outcome = code != 0
						? "The merge tool ended with code " + code + ": " + path + " was not marked as resolved."
						: stage ? null : path + " still contains conflict markers: not marked as resolved.";
			} catch (IOException e) {
				outcome = "Cannot start the merge tool (" + e.getMessage() + "). Check its command in the settings.";
			} catch (InterruptedException e) {
				// The interrupt flag is set again, so code further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
				outcome = "Interrupted.";
			} finally {
				// The prepared temporary files are removed in every outcome, including a failed
				// start and an interrupt.
				ExternalMergeTool.cleanUp(files);
			}
			String message = outcome;
			boolean doStage = stage;
			Platform.runLater(() -> {
				if (doStage) {
					run(null, repo -> {
						repo.stage(List.of(path));
						return null;
					}, unused -> ok(I18n.t("Resolved {0}", path)));
				} else {
					host.toast(message, Tone.ERROR);
					// A tool that failed may still have changed the file, so the model is read
					// again. The success path reloads through run().
					reload();
				}
			});
		});
	}

	private String oursName() {
		// During a rebase Git swaps the sides: "ours" is the commit being rebased onto, and
		// "theirs" is the commit being replayed.
		return state.rebaseInProgress ? "the new base" : state.head;
	}

	private String theirsName() {
		if (state.sequence == SequenceKind.REVERT) {
			return "the revert";
		}
		if (state.sequence == SequenceKind.CHERRY_PICK) {
			return "the picked commit";
		}
		return state.rebaseInProgress ? "your commit" : theirsLabel();
	}

	/** The name of what is merged in, read from the first line of MERGE_MSG; "theirs" when unknown. */
	private String theirsLabel() {
		try {
			// MERGE_MSG is read from a .git directory inside the work tree. When that path is not
			// a regular file, the label is "theirs".
			Path msg = workTree.resolve(".git").resolve("MERGE_MSG");
			if (!Files.isRegularFile(msg)) {
				return "theirs";
			}
			String first = Files.readAllLines(msg).stream().findFirst().orElse("");
			// The first line "Merge branch 'feature/x' into develop" yields feature/x, and "Merge
			// remote-tracking branch 'origin/main'" yields origin/main. Any other first line
			// yields "theirs".
			Matcher m = Pattern.compile("Merge (?:remote-tracking )?(?:branch|tag|commit) '([^']+)'").matcher(first);
			if (!m.find()) {
				return "theirs";
			}
			return m.group(1);
		} catch (IOException e) {
			return "theirs";
		}
	}

	public void abortMerge() {
		run(null, repo -> {
			repo.abortMerge();
			return null;
		}, unused -> host.toast("Merge aborted", Tone.INFO));
	}

	// ----- tags -----

	public void createTag(String name, String commitId, String message) {
		createTag(name, commitId, message, null);
	}

	/** Create a tag and, when <tt>pushTo</tt> is given, push it there (with credentials). */
	public void createTag(String name, String commitId, String message, String pushTo) {
		Runnable create = () -> run(null, repo -> {
			repo.createTag(name, commitId, message);
			if (pushTo != null) {
				repo.pushTag(pushTo, name);
			}
			return null;
		}, unused -> ok(pushTo == null ? I18n.t("Created tag {0}", name)
				: I18n.t("Created tag {0} and pushed it to {1}", name, pushTo)));
		// Credentials are asked for only when the tag is also pushed.
		if (pushTo == null) {
			create.run();
		} else {
			host.withCredentials(create);
		}
	}

	public void pushTag(String remote, String tag) {
		host.withCredentials(() -> run(null, repo -> {
			repo.pushTag(remote, tag);
			return null;
		}, unused -> {
			rememberRemoteTags(remote, names -> names.add(tag));
			ok(I18n.t("Pushed tag {0} to {1}", tag, remote == null ? "origin" : remote));
		}));
	}

	public void pushAllTags(String remote) {
		host.withCredentials(() -> run(null, repo -> {
			repo.pushTags(remote);
			return null;
		}, unused -> {
			rememberRemoteTags(remote, names -> names.addAll(state.tags));
			ok(I18n.t("Pushed the tags to {0}", remote == null ? "origin" : remote));
		}));
	}

	public void deleteRemoteTag(String remote, String tag) {
		host.withCredentials(() -> run(null, repo -> {
			repo.deleteRemoteTag(remote, tag);
			return null;
		}, unused -> {
			rememberRemoteTags(remote, names -> names.remove(tag));
			host.toast(I18n.t("Deleted tag {0} on {1}", tag, remote), Tone.INFO);
		}));
	}

	/** Updates the known tags of the remote, if they were asked for and the remote is the same. */
	private void rememberRemoteTags(String remote, Consumer<Set<String>> change) {
		// The known remote tags are updated only after they were read once. A null remote is the
		// default remote and counts as the one last asked.
		if (state.remoteTagNames == null) {
			return;
		}
		if (remote != null && !remote.equals(state.tagsRemote)) {
			return;
		}
		// A new sorted set replaces the old one instead of changing it in place.
		Set<String> names = new TreeSet<>(state.remoteTagNames);
		change.accept(names);
		state.remoteTagNames = names;
	}

	/** Ask the remote for its tags and report how many local tags it lacks. */
	public void checkRemoteTags(String remote) {
		host.withCredentials(() -> {
			host.toast(I18n.t("Asking {0} for its tags …", remote), Tone.INFO);
			run(null, repo -> repo.remoteTags(remote), names -> {
				state.tagsRemote = remote;
				state.remoteTagNames = new TreeSet<>(names);
				// This counts the local tags that the remote lacks; tags found only on the remote
				// are not counted.
				long local = state.tags.stream().filter(t -> !names.contains(t)).count();
				host.toast(local == 0 ? I18n.t("All tags are on {0}.", remote)
						: I18n.n(local, "{0} tag exists only here, not on {1}.",
								"{0} tags exist only here, not on {1}.", local, remote), Tone.INFO);
			});
		});
	}

	/**
	 * Rename a branch; the Git Flow configuration follows a renamed production or development
	 * branch, and with <tt>alsoOnRemote</tt> the new name is pushed and the old one deleted there.
	 */
	public void renameBranch(String oldName, String newName, String alsoOnRemote) {
		// Both checks run on the FX thread before the rename, against the old name.
		boolean production = state.flowReady && oldName.equals(state.flowProduction);
		boolean development = state.flowReady && oldName.equals(state.flowDevelopment);
		Runnable rename = () -> run(null, repo -> {
			repo.renameBranch(oldName, newName);
			// These are the git-flow configuration keys for the production and the development
			// branch.
			if (production) {
				repo.setConfig("gitflow.branch.master", newName);
			}
			if (development) {
				repo.setConfig("gitflow.branch.develop", newName);
			}
			if (alsoOnRemote != null) {
				// The new name is pushed before the old one is deleted, so a failed push leaves
				// the old remote branch in place.
				repo.push(alsoOnRemote, newName, true);
				repo.deleteRemoteBranch(alsoOnRemote, oldName);
			}
			return null;
		}, unused -> ok(alsoOnRemote == null ? I18n.t("Renamed {0} to {1}", oldName, newName)
				: I18n.t("Renamed {0} to {1} here and on {2}", oldName, newName, alsoOnRemote)));
		if (alsoOnRemote == null) {
			rename.run();
		} else {
			host.withCredentials(rename);
		}
	}

	public void deleteTag(String name) {
		run(null, repo -> {
			repo.deleteTag(name);
			return null;
		}, unused -> host.toast(I18n.t("Deleted tag {0}", name), Tone.INFO));
	}

	// ----- reset, backups -----

	static final List<String> BACKUP_KINDS = List.of(RESET_BACKUPS, DISCARD_BACKUPS);
	/** Backups older than this are removed. */
	static final Duration BACKUP_KEEP = Duration.ofDays(30);

	/** Counts the commits a reset to <tt>target</tt> would leave behind; -1 on failure. */
	public void previewReset(String target, IntConsumer onCount) {
		// The number of commits between the target and HEAD; -1 is passed when the count fails.
		service.submit(workTree, repo -> repo.commitsBetween(target, "HEAD").size())
				.whenComplete((count, failure) -> Platform.runLater(() -> onCount.accept(failure != null ? -1
						: count.intValue())));
	}

	/** Reset the current branch; a hard reset is backed up first when the settings ask for it. */
	public void reset(String target, String label, ResetMode mode) {
		// Only a hard reset is backed up, and only when the settings ask for it. Soft and mixed
		// resets keep the files.
		boolean backup = mode == ResetMode.HARD && host.appSettings().resetBackup;
		String branch = state.head;
		run(null, repo -> {
			BackupInfo saved = null;
			if (backup) {
				try {
					saved = repo.createBackup(RESET_BACKUPS, "Before reset of " + branch + " to " + label);
				} catch (GitException e) {
					throw new GitException("Nothing was reset, because the backup failed: " + e.getMessage()
							+ " (Settings → Git → Confirmations can switch the backup off)", e);
				}
			}
			repo.reset(target, mode);
			pruneBackups(repo);
			return saved;
		}, saved -> {
			String text = I18n.t("Reset {0} to {1}", branch, label);
			if (saved == null) {
				ok(text);
			} else {
				LOG.info("[{}] {} (backup {})", workTree.getFileName(), text, saved.ref());
				host.toast(text, Tone.OK, I18n.t("Undo"), () -> undoReset(saved));
			}
		});
	}

	/**
	 * Restores a backup: the working tree from the backup commit, then the branch back to where it
	 * was. Current changes are backed up first.
	 */
	public void undoReset(BackupInfo backup) {
		run(null, repo -> {
			// Without headId the second reset has no target. The check runs before any reset, so
			// nothing changes when it fails.
			if (backup.headId().isEmpty()) {
				throw new GitException("This backup does not say where the branch was");
			}
			// Uncommitted changes are backed up first because the hard reset below would overwrite
			// them. A clean tree skips this backup.
			if (!repo.status().isEmpty()) {
				repo.createBackup(RESET_BACKUPS, "Before undoing a reset");
			}
			// The order matters: the hard reset to the backup commit restores the working tree and
			// the index as they were saved. The mixed reset then moves the branch back to headId
			// and keeps those files, so the saved changes come back as uncommitted changes on the
			// old branch position.
			repo.reset(backup.commitId(), ResetMode.HARD);
			repo.reset(backup.headId(), ResetMode.MIXED);
			return null;
		}, unused -> ok(I18n.t("{0} is back at {1}", state.head,
				backup.headId().substring(0, Math.min(7, backup.headId().length())))));
	}

	void loadBackups(Consumer<List<BackupInfo>> onLoaded) {
		service.submit(workTree, repo -> {
			pruneBackups(repo);
			return allBackups(repo);
		}).whenComplete((list, failure) -> Platform.runLater(() -> {
			if (failure != null) {
				logFailure("Cannot read the backups", failure);
				host.toast(message(failure), Tone.ERROR);
				onLoaded.accept(List.of());
			} else {
				onLoaded.accept(list);
			}
		}));
	}

	void deleteBackup(BackupInfo backup, Runnable done) {
		service.submit(workTree, repo -> {
			repo.deleteBackup(backup.ref());
			return null;
		}).whenComplete((unused, failure) -> Platform.runLater(() -> {
			if (failure != null) {
				logFailure("Cannot delete the backup", failure);
				host.toast(message(failure), Tone.ERROR);
			}
			done.run();
		}));
	}

	/** All backups of all kinds, newest first. */
	public static List<BackupInfo> allBackups(GitRepository repo) {
		List<BackupInfo> all = new ArrayList<>();
		for (String kind : BACKUP_KINDS) {
			all.addAll(repo.backups(kind));
		}
		// Newest first over all backup kinds together.
		all.sort(Comparator.comparing(BackupInfo::created).reversed());
		return all;
	}

	/** Removes the backups older than {@link #BACKUP_KEEP}; failures are only logged. */
	public static void pruneBackups(GitRepository repo) {
		// With BACKUP_KEEP at 30 days, a backup made more than 30 days ago is removed.
		Instant cutoff = Instant.now().minus(BACKUP_KEEP);
		try {
			for (BackupInfo backup : allBackups(repo)) {
				if (backup.created().isBefore(cutoff)) {
					repo.deleteBackup(backup.ref());
				}
			}
		} catch (RuntimeException e) {
			LOG.warn("Cannot remove old backups: {}", e.getMessage());
		}
	}

	// ----- remotes -----

	void fetch() {
		host.withCredentials(() -> {
			host.toast("Fetching …", Tone.INFO);
			run(null, repo -> {
				repo.fetch(null, false);
				return null;
			}, unused -> ok("Fetched from the remotes"));
		});
	}

	/** The remotes that were fetched, and the ones that failed with their reason. */
	record FetchResult(List<String> fetched, Map<String, String> failed) {
		String summary() {
			int total = fetched.size() + failed.size();
			if (failed.isEmpty()) {
				// Example with a failure: fetched [origin] and failed {upstream: timeout} give
				// "Fetched 1 of 2 remotes · upstream failed: timeout".
				return total == 1 ? "Fetched " + fetched.get(0)
						: "Fetched " + total + " remotes: " + String.join(", ", fetched);
			}
			String why = failed.entrySet().stream().map(e -> e.getKey() + " failed: " + e.getValue())
					.collect(Collectors.joining("; "));
			return "Fetched " + fetched.size() + " of " + total + (total == 1 ? " remote" : " remotes") + " · "
					+ why;
		}
	}

	/** Fetch the given remotes (all remotes when none are given), one after another. */
	public void fetchRemotes(List<String> remotes) {
		// A null or empty list means all known remotes.
		List<String> names = remotes != null && !remotes.isEmpty() ? remotes
				: state.remotes.stream().map(Remote::name).toList();
		if (names.isEmpty()) {
			host.toast("This repository has no remotes.", Tone.INFO);
			return;
		}
		boolean prune = host.appSettings().fetchPrune;
		host.withCredentials(() -> {
			host.toast(names.size() == 1 ? I18n.t("Fetching {0} …", names.get(0))
					: I18n.t("Fetching {0} remotes …", names.size()), Tone.INFO);
			service.submit(workTree, repo -> fetchEach(repo, names, prune))
					.whenComplete((result, failure) -> Platform.runLater(() -> {
						if (failure != null) {
							logFailure("Fetch failed", failure);
							host.toast(message(failure), Tone.ERROR);
						} else {
							result.failed().forEach((remote, why) -> LOG.warn("[{}] Fetching {} failed: {}",
									workTree.getFileName(), remote, why));
							host.toast(result.summary(), result.failed().isEmpty() ? Tone.OK : Tone.ERROR);
						}
						reload();
					}));
		});
	}

	/** Fetches each remote; a failing remote does not stop the others. */
	private static FetchResult fetchEach(GitRepository repo, List<String> names, boolean prune) {
		List<String> fetched = new ArrayList<>();
		Map<String, String> failed = new LinkedHashMap<>();
		for (String remote : names) {
			try {
				repo.fetch(remote, prune);
				fetched.add(remote);
			} catch (RuntimeException e) {
				// String.valueOf turns a missing message into "null" instead of failing.
				failed.put(remote, String.valueOf(e.getMessage()));
			}
		}
		return new FetchResult(fetched, failed);
	}

	/**
	 * Fetches all remotes in the background without toasts. Returns false when there is no remote
	 * to fetch.
	 */
	public boolean autoFetch(boolean prune, Consumer<AutoFetch.Outcome> onDone) {
		List<String> names = state.remotes.stream().map(Remote::name).toList();
		if (names.isEmpty()) {
			return false;
		}
		service.submit(workTree, repo -> fetchEach(repo, names, prune))
				.whenComplete((result, failure) -> Platform.runLater(() -> {
					AutoFetch.Outcome outcome = failure != null
							? new AutoFetch.Outcome(List.of(), Map.of("fetch", message(failure)))
							: new AutoFetch.Outcome(result.fetched(), result.failed());
					outcome.failed().forEach((remote, why) -> LOG.warn("[{}] Automatic fetch of {} failed: {}",
							workTree.getFileName(), remote, why));
					// The model is checked again only when at least one remote was fetched.
					if (outcome.failed().size() < names.size()) {
						reloadIfChanged();
					}
					onDone.accept(outcome);
				}));
		return true;
	}

	/** Export the tree of a commit as a zip archive. */
	public void exportZip(String commitId, Path target, String topFolder) {
		host.toast(I18n.t("Exporting {0} …", target.getFileName()), Tone.INFO);
		service.submit(workTree, repo -> repo.archive(commitId, target, topFolder))
				.whenComplete((files, failure) -> Platform.runLater(() -> {
					if (failure != null) {
						logFailure("Cannot export the repository", failure);
						host.toast(I18n.t("The export failed: {0}", message(failure)), Tone.ERROR);
						return;
					}
					// -1 means the size is unknown, and the message then leaves it out.
					long size = -1;
					try {
						size = Files.size(target);
					} catch (IOException e) {
						// the size is left out of the message
					}
					host.toast(I18n.n(files, "Exported {0} file to {1}", "Exported {0} files to {1}", files, target)
							+ (size >= 0 ? " (" + LogFiles.size(size) + ")" : ""), Tone.OK);
				}));
	}

	public void pull() {
		host.withCredentials(() -> {
			host.toast("Pulling …", Tone.INFO);
			String into = state.head;
			// The upstream name stands where the merged branch is named in the report.
			String from = state.upstream;
			run(null, GitRepository::pull, result -> reportMerge(result, from, into));
		});
	}

	/** Called with the reason when a rejected push may be forced. */
	public Consumer<String> offerForcePush = reason -> {
	};

	public void forcePush(PushForce force) {
		String branch = state.head;
		host.withCredentials(() -> {
			host.toast("Pushing …", Tone.INFO);
			run(null, repo -> {
				repo.push(null, null, false, force);
				return null;
			}, unused -> ok(I18n.t("Force-pushed {0}", branch)));
		});
	}

	/**
	 * Push the current branch (setting its upstream when it has none), and the tags when the
	 * settings ask for it. A rejected push may be offered as a force push.
	 */
	public void push() {
		String branch = state.head;
		boolean publish = state.upstream.isEmpty();
		host.withCredentials(() -> {
			host.toast("Pushing …", Tone.INFO);
			boolean withTags = host.appSettings().pushTagsWithBranch && !state.tags.isEmpty();
			run(null, repo -> {
				repo.push(null, null, publish);
				if (!withTags) {
					return null;
				}
				try {
					repo.pushTags(null);
					return null;
				} catch (GitException e) {
					// A tag failure is returned as the result, so the pushed branch is still
					// reported as a success.
					return e.getMessage(); // the branch is pushed, only the tags failed
				}
			}, tagProblem -> {
				ok(publish ? "Pushed " + branch + " and set its upstream" : "Pushed " + branch);
				if (tagProblem != null) {
					host.toast(tagProblem, Tone.ERROR);
				}
			}, problem -> {
				// A rejected push is recognized by the text of the message. A first push that sets
				// the upstream is never offered as a force push.
				boolean rejected = problem.contains("has commits you do not have")
						|| problem.contains("has changed since you last fetched");
				if (rejected && host.appSettings().offerForcePush && !publish) {
					offerForcePush.accept(problem);
				}
				// Returning true marks the failure as handled, and run() then shows no error
				// toast.
				return rejected && host.appSettings().offerForcePush && !publish;
			});
		});
	}

	// ----- Git Flow -----

	/**
	 * Set up Git Flow with the given production and development branches and the default
	 * prefixes.
	 */
	public void flowInit(String production, String development) {
		run(null, repo -> {
			var defaults = GitFlowConfig.defaults(production);
			new GitFlow(repo).initialize(new GitFlowConfig(
					production, development,
					defaults.featurePrefix(), defaults.releasePrefix(), defaults.hotfixPrefix(),
					defaults.supportPrefix(), defaults.versionTagPrefix()));
			return null;
		}, unused -> ok(I18n.t("Git Flow is set up: {0} exists and the configuration is saved", development)));
	}

	/** The facts the setup wizard plans with, and the current configuration — one off-thread hop. */
	public void flowWizardFacts(
			java.util.function.BiConsumer<GitFlowPlanner.Facts, GitFlowConfig> then) {
		run(null, repo -> {
			var flow = new GitFlow(repo);
			var config = flow.config();
			return new Object[] { flow.facts(config), config };
		}, pair -> then.accept((GitFlowPlanner.Facts) pair[0],
				(GitFlowConfig) pair[1]));
	}

	/**
	 * Carry out the setup chosen in the wizard: an empty repository takes its first commit on the
	 * production branch, otherwise Git Flow is initialized on the existing history; then optionally
	 * the development branch is pushed to the chosen remote.
	 */
	public void flowSetUp(GitFlowWizard.Choice choice) {
		run(null, repo -> {
			var flow = new GitFlow(repo);
			var c = choice.config();
			if (repo.log(1).isEmpty()) {
				// On a repository without commits that is on another branch, the production branch
				// is created and checked out first.
				if (repo.currentBranch()
						.filter(b -> !b.equals(c.production())).isPresent()) {
					// the first commit must land on the branch the config says is production
					repo.createBranch(c.production(), "HEAD", true);
				}
				flow.initializeNew(c, "Initial commit");
				if (!choice.checkoutDevelop()) {
					// initializeNew leaves the development branch checked out
					repo.checkout(c.production());
				}
			} else {
				flow.initialize(c);
				if (choice.checkoutDevelop()) {
					repo.checkout(c.development());
				}
			}
			if (choice.push()) {
				repo.push(choice.pushRemote(), c.development(), true);
			}
			return null;
		}, unused -> ok(
				I18n.t("Git Flow is set up: {0} and the configuration are in place", choice.config().development())));
	}

	/** Start a Git Flow branch of the given kind. */
	public void flowStart(Kind kind, String name) {
		run(null, repo -> new GitFlow(repo).start(kind, name),
				branch -> ok(I18n.t("Started {0}", branch)));
	}

	/**
	 * Finish the named branch. The branch must carry the prefix of its kind; anything else fails
	 * here instead of merging the wrong way.
	 */
	public void flowFinish(Kind kind, String branch, String tagMessage) {
		flowFinish(kind, branch, tagMessage, false, null);
	}

	/**
	 * Finish with the squash option: {@code squash} replaces the merges with one squashed commit.
	 * A squash with conflicts is rolled back; a regular finish with conflicts stops for them to be
	 * resolved.
	 */
	public void flowFinish(Kind kind, String branch, String tagMessage,
			boolean squash, String squashMessage) {
		run(null, repo -> {
			var flow = new GitFlow(repo);
			String prefix = flow.config().prefix(kind);
			// With the prefix "feature/", "feature/login" finishes "login". "feature/" alone and
			// "bugfix/x" are rejected.
			if (!branch.startsWith(prefix) || branch.length() == prefix.length()) {
				throw new GitException(branch + " is not a " + kind.label()
						+ " branch (those start with " + prefix + ")");
			}
			return flow.finish(kind, branch.substring(prefix.length()),
					new FinishOptions(false, tagMessage, squash, squashMessage));
		}, result -> {
			if (result.finished()) {
				ok(I18n.t("Finished {0} · {1}", result.branch(), String.join(" · ", result.steps())));
			} else if (result.outcome()
					== FinishResult.Outcome.CONFLICTS_ROLLED_BACK) {
				host.toast(I18n.t(
						"Squashing {0} has conflicts in {1}. Nothing was changed: a squash merge "
								+ "cannot be resumed. Finish without squashing to resolve them.",
						result.branch(), String.join(", ", result.conflicts())), Tone.ERROR);
			} else {
				host.toast(I18n.t(
						"Finishing {0} stopped: conflicts in {1}. Resolve them, stage and commit, then finish again.",
						result.branch(), String.join(", ", result.conflicts())), Tone.ERROR);
			}
		});
	}

	private void reportMerge(MergeResult result, String branch, String into) {
		switch (result.status()) {
			case ALREADY_UP_TO_DATE -> host.toast("Already up to date", Tone.INFO);
			case FAST_FORWARD -> ok(I18n.t("Fast-forwarded {0} to {1}", into, branch));
			case MERGED -> ok(I18n.t("Merged {0} into {1}", branch, into));
			case CONFLICTING -> host.toast(I18n.t(
					"Merge has conflicts in {0}. Resolve them, stage the files and commit — or abort the merge.",
					String.join(", ", result.conflicts())), Tone.ERROR);
			default -> {
			}
		}
	}

	/**
	 * Run an action on the repository service without blocking the FX thread. On success the
	 * result goes to <tt>onSuccess</tt>, on failure the message goes to the status bar; the
	 * repository is reloaded either way.
	 */
	private <T> void run(String busy, Function<GitRepository, T> operation, Consumer<T> onSuccess) {
		run(busy, operation, onSuccess, null);
	}

	/**
	 * Failure interception: <tt>handled</tt> receives the readable message and may consume it.
	 * Unconsumed failures (and successes) behave exactly like {@link #run(String, Function, Consumer)}.
	 */
	private <T> void run(String busy, Function<GitRepository, T> operation, Consumer<T> onSuccess,
			Predicate<String> handled) {
		// A null busy text shows no toast; every caller here passes null.
		if (busy != null) {
			host.toast(busy, Tone.INFO);
		}
		LOG.trace("[{}] > operation", workTree.getFileName());
		service.submit(workTree, operation).whenComplete((result, failure) -> Platform.runLater(() -> {
			LOG.trace("[{}] < operation {}", workTree.getFileName(), failure == null ? "done" : "failed");
			if (failure != null) {
				logFailure("Action failed", failure);
				String text = message(failure);
				if (handled == null || !handled.test(text)) {
					host.toast(text, Tone.ERROR);
				}
			} else {
				onSuccess.accept(result);
			}
			// The reload runs after success and failure alike.
			reload(); // fresh state + repaint, even after a failure (the repo may have changed partially)
		}));
	}

	/** A successful action: logged and shown in the status bar. */
	private void ok(String text) {
		LOG.info("[{}] {}", workTree.getFileName(), text);
		host.toast(text, Tone.OK);
	}

	private void logFailure(String what, Throwable error) {
		Throwable cause = error;
		// The CompletionException and ExecutionException wrappers are peeled off to reach the real
		// cause.
		while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
			cause = cause.getCause();
		}
		// GitExceptions are expected outcomes and are logged without a stack trace;
		// unexpected errors keep their stack trace.
		if (cause instanceof GitException) {
			LOG.warn("[{}] {}: {}", workTree.getFileName(), what, cause.getMessage());
		} else {
			LOG.error("[{}] {}", workTree.getFileName(), what, cause);
		}
	}

	/** The readable part of an exception: the message of a GitException, otherwise type and message. */
	public static String message(Throwable error) {
		Throwable t = error;
		while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
			t = t.getCause();
		}
		if (t instanceof GitException) {
			return t.getMessage();
		}
		// Any other error reads as type and message, for example "IllegalStateException: boom", or
		// just the type when there is no message.
		return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
	}

	/**
	 * True when the file still has both a start and an end conflict marker at the beginning of a
	 * line. Files that are missing, unreadable or larger than {@link #MAX_MARKER_SCAN_BYTES} count
	 * as having none.
	 */
	static boolean hasConflictMarkers(Path file) {
		try {
			// The size is checked before reading, so at most 5 MiB is ever read into memory. A
			// missing file, or a path that is not a regular file, counts as having no markers and
			// can be staged.
			if (!Files.isRegularFile(file) || Files.size(file) > MAX_MARKER_SCAN_BYTES) {
				return false;
			}
			// the leading line break lets a marker on the first line match as well
			String text = "\n" + new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			// Both a start marker and an end marker must be present, each at the start of a line
			// and followed by a space, as in "<<<<<<< HEAD". A file with only one of them counts
			// as having no markers. CRLF files still match, because the text searched for starts
			// at the \n.
			return text.contains("\n<<<<<<< ") && text.contains("\n>>>>>>> ");
		} catch (IOException missing) {
			return false;
		}
	}

}
