package io.github.symelix.stemma.app.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.jgit.JGitBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommitDataLoaderTest {

    @Test
    void excludedAndBinaryFilesStayOut(@TempDir Path dir) throws Exception {
        String id;
        try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
            for (String f : List.of("src/App.java", "config/.env.local", "keys/deploy.PEM", "secrets/db/pass.txt")) {
                Files.createDirectories(dir.resolve(f).getParent());
                Files.writeString(dir.resolve(f), "content of " + f + "\n");
            }
            Files.write(dir.resolve("logo.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 0, 1});
            git.add().addFilepattern(".").call();
            id = git.commit().setMessage("Add app\n\nWith config.").setAuthor("Ann", "ann@example.org")
                    .setCommitter("Ann", "ann@example.org").setSign(false).call().getName();
        }
        AppSettings s = new AppSettings();
        s.aiExcludePatterns += "\nsecrets/**";
        try (GitRepository repo = new JGitBackend().open(dir)) {
            CommitData c = CommitDataLoader.load(repo, List.of(id), s.toAiConfig()).get(0);
            assertEquals(List.of("src/App.java"), c.files().stream().map(CommitData.FileData::path).toList());
            assertTrue(c.files().get(0).diff().contains("content of src/App.java"));
            assertEquals(4, c.omitted());
            assertEquals("Add app\n\nWith config.", c.message().strip());
        }
    }
}
