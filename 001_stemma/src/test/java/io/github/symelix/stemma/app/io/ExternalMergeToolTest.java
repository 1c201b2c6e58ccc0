package io.github.symelix.stemma.app.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class ExternalMergeToolTest {

  @TempDir Path tmp;

  private byte[] git(String... args) throws Exception {
    Process p = new ProcessBuilder(java.util.stream.Stream.concat(
        java.util.stream.Stream.of("git", "-c", "user.name=T", "-c", "user.email=t@127.0.0.1"),
        java.util.stream.Stream.of(args)).toList()).directory(tmp.toFile()).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    p.waitFor();
    return out;
  }

  @Test
  @DisabledOnOs(OS.WINDOWS)
  void toolResolvesRealConflict() throws Exception {
    Path merged = tmp.resolve("a.txt");
    git("init", "-q", "-b", "main");
    Files.writeString(merged, "1\n2\n3\n");
    git("add", ".");
    git("commit", "-qm", "base");
    git("checkout", "-qb", "side");
    Files.writeString(merged, "1\ntheirs\n3\n");
    git("commit", "-qam", "side");
    git("checkout", "-q", "main");
    Files.writeString(merged, "1\nours\n3\n");
    git("commit", "-qam", "main");
    git("merge", "side");
    assertTrue(Files.readString(merged).contains("<<<<<<<"));

    ExternalMergeTool.MergeFiles files = ExternalMergeTool.prepare(tmp.resolve("merge tmp"), merged,
        git("show", ":1:a.txt"), git("show", ":2:a.txt"), git("show", ":3:a.txt"));
    assertEquals("a.LOCAL.txt", files.local().getFileName().toString());
    assertEquals("1\nours\n3\n", Files.readString(files.local()));
    // The "tool" notes what it got and takes their side as the result.
    Path tool = Files.writeString(tmp.resolve("tool"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > args\ncp \"$3\" \"${4#--out=}\"\n");
    tool.toFile().setExecutable(true);
    List<String> command = ExternalMergeTool.command(tool + " $BASE $LOCAL $REMOTE --out=$MERGED", files);
    assertEquals(0, ExternalMergeTool.run(command, tmp));
    assertEquals(List.of(files.base().toString(), files.local().toString(), files.remote().toString(),
        "--out=" + merged), Files.readAllLines(tmp.resolve("args")));
    assertEquals("1\ntheirs\n3\n", Files.readString(merged));

    ExternalMergeTool.cleanUp(files);
    assertFalse(Files.exists(files.base()) || Files.exists(files.local()) || Files.exists(files.remote()));
    assertTrue(Files.exists(merged));
    assertThrows(IOException.class, () -> ExternalMergeTool.run(List.of(tmp.resolve("none").toString()), tmp));
  }

  @Test
  void preparesMissingSideAsEmptyFile() throws IOException {
    ExternalMergeTool.MergeFiles f = ExternalMergeTool.prepare(tmp, tmp.resolve(".gitignore"), null, new byte[] {1}, null);
    assertEquals(".gitignore.BASE", f.base().getFileName().toString());
    assertArrayEquals(new byte[0], Files.readAllBytes(f.base()));
  }

  @Test
  void tokenizesQuotedWords() {
    assertEquals(List.of("meld", "C:\\Program Files\\x", "it's", "a b", "", "x\"y"),
        ExternalMergeTool.tokenize("  meld \"C:\\Program Files\\x\"  \"it's\" 'a b' '' 'x\"y'\t"));
    assertEquals(List.of("ab cd"), ExternalMergeTool.tokenize("a\"b c\"d"));
    assertTrue(ExternalMergeTool.tokenize(null).isEmpty() && ExternalMergeTool.tokenize(" \n ").isEmpty());
    assertEquals("meld \"a b\" \"\"", ExternalMergeTool.describe(List.of("meld", "a b", "")));
  }
}
