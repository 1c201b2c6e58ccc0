package io.github.symelix.stemma.app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.io.FileManager.Os;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/** The launchers run small shell scripts that note their folder and arguments in {@code <script>.out}. */
@DisabledOnOs(OS.WINDOWS)
class LaunchersTest {

  @TempDir Path tmp;

  private Path script(String name, String exit) throws IOException {
    Path bin = Files.createDirectories(tmp.resolve("bin"));
    Path s = bin.resolve(name);
    Files.writeString(s, "#!/bin/sh\nprintf '%s\\n' \"$PWD\" \"$@\" > \"$0.out\"\nexit " + exit + "\n");
    s.toFile().setExecutable(true);
    return s;
  }

  private static List<String> calledWith(Path script) throws IOException {
    return Files.readAllLines(Path.of(script + ".out"));
  }

  private Path repo() throws IOException {
    Path repo = Files.createDirectories(tmp.resolve("my repo/sub dir"));
    Files.writeString(repo.resolve("a b.txt"), "x");
    return repo.getParent();
  }

  @Test
  void showsFileAndFolderWithConfiguredCommand() throws IOException {
    Path s = script("fm", "0");
    Path repo = repo();
    assertTrue(FileManager.show(repo, "sub dir/a b.txt", s + " --select $FILE --in $DIR").ok());
    assertEquals(List.of("--select", repo.resolve("sub dir/a b.txt").toString(), "--in", repo.resolve("sub dir").toString()),
        calledWith(s).subList(1, 5));
    assertTrue(FileManager.show(repo, null, s + " $FILE $DIR").ok());
    assertEquals(List.of(repo.toString(), repo.toString()), calledWith(s).subList(1, 3));
  }

  @Test
  void showUsesTheSystemWay() throws IOException {
    Path repo = repo();
    String file = repo.resolve("sub dir/a b.txt").toString();
    List<List<String>> ran = new ArrayList<>();
    FileManager.Runner failing = c -> ran.add(c) && false;
    // explorer exits with 1 even when it worked
    assertTrue(FileManager.show(Os.WINDOWS, repo, "sub dir/a b.txt", "", failing).ok());
    assertTrue(FileManager.show(Os.MAC, repo, "sub dir/a b.txt", null, c -> ran.add(c)).ok());
    assertTrue(FileManager.show(Os.LINUX, repo, "sub dir/a b.txt", " ", c -> ran.add(c)).ok());
    assertTrue(FileManager.show(Os.MAC, repo, null, null, c -> ran.add(c)).ok());
    assertFalse(FileManager.show(Os.LINUX, repo, null, null, failing).ok());
    assertEquals(List.of(List.of("explorer", "/select," + file), List.of("open", "-R", file),
        List.of("xdg-open", repo.resolve("sub dir").toString()), List.of("open", repo.toString()),
        List.of("xdg-open", repo.toString())), ran);
    assertEquals("gone.txt does not exist (any more).",
        FileManager.show(Os.LINUX, repo, "gone.txt", null, c -> true).message());
  }

  @Test
  void opensOnlyWebAddressesAndFallsBack() {
    List<Object> seen = new ArrayList<>();
    assertTrue(WebBrowser.open(Os.LINUX, "https://127.0.0.1/a?b=1&c", c -> seen.add(c), u -> false).ok());
    assertTrue(WebBrowser.open(Os.WINDOWS, "http://127.0.0.1/", c -> false, u -> seen.add(u)).ok());
    FileManager.Result r = WebBrowser.open(Os.MAC, "http://127.0.0.1/", c -> { throw new IOException("no"); }, u -> false);
    assertEquals("Could not open http://127.0.0.1/: ‘open’ could not be started (no).", r.message());
    for (String bad : new String[] {"file:///etc/passwd", "javascript:alert(1)", "a b c", "127.0.0.1"}) {
      assertFalse(WebBrowser.open(Os.LINUX, bad, c -> seen.add(c), u -> seen.add(u)).ok(), bad);
    }
    assertEquals(List.of(List.of("xdg-open", "https://127.0.0.1/a?b=1&c"), java.net.URI.create("http://127.0.0.1/")), seen);
  }

  @Test
  void opensTerminalByCommandChoiceAndAuto() throws IOException {
    Path dir = repo();
    Path s = script("myterm", "0");
    assertTrue(TerminalLauncher.open(dir, "auto", s + " --cwd $DIR").ok());
    assertEquals(List.of(dir.toString(), "--cwd", dir.toString()), calledWith(s));

    Path konsole = script("konsole", "0");
    Path xterm = script("xterm", "0");
    Map<String, String> env = Map.of("PATH", "/nonexistent:" + konsole.getParent());
    List<TerminalLauncher.Terminal> all = TerminalLauncher.Terminal.of(Os.LINUX);
    assertEquals(List.of("konsole", "xterm"), all.stream().filter(t -> TerminalLauncher.installed(Os.LINUX, t, env))
        .map(TerminalLauncher.Terminal::key).toList());
    TerminalLauncher.Starter starter = TerminalLauncher.processStarter();
    assertTrue(TerminalLauncher.open(Os.LINUX, dir, "auto", "", env, starter).ok());
    assertEquals(List.of(dir.toString(), "--workdir", dir.toString()), calledWith(konsole));
    assertTrue(TerminalLauncher.open(Os.LINUX, dir, "xterm", null, env, starter).ok());
    assertEquals(List.of(dir.toString()), calledWith(xterm));
    assertEquals("No terminal was found. Choose one or enter a command in Settings → Integration → Terminal.",
        TerminalLauncher.open(Os.LINUX, dir, "auto", "", Map.of("PATH", ""), starter).message());
  }

  @Test
  void opensFileWithItsViewer() throws IOException {
    Path file = repo().resolve("sub dir/a b.txt");
    Path ok = script("viewer", "0");
    Path bad = script("broken", "3");
    List<Object> fallback = new ArrayList<>();
    assertTrue(FileOpener.open(Os.LINUX, file, viaScript(ok), u -> fallback.add(u) && false).ok());
    assertEquals(List.of(file.toString()), calledWith(ok).subList(1, 2));
    assertTrue(fallback.isEmpty());
    // a launcher that fails hands the file to the fallback
    FileManager.Result r = FileOpener.open(Os.LINUX, file, viaScript(bad), u -> fallback.add(u) && false);
    assertEquals(List.of(file.toUri()), fallback);
    assertEquals("Could not open a b.txt: ‘xdg-open’ did not succeed. There may be no program for this kind of file.",
        r.message());
  }

  /** Runs the script in place of the system's launcher. */
  private static FileManager.Runner viaScript(Path script) {
    return c -> FileManager.processRunner().run(Stream.concat(Stream.of(script.toString()), c.stream().skip(1)).toList());
  }

  @Test
  void runsConfiguredToolOnFile() throws IOException {
    Path repo = repo();
    Path s = script("tool", "0");
    String tools = "# Off = " + s + " off\nAll = " + s + " --goto $FILE:$LINE $REL $DIR\n";
    ExternalTools.Tool tool = ExternalTools.forFile(tools, "sub dir/a b.txt").get(0);
    assertTrue(TerminalLauncher.processStarter().start(tool.command(repo, "sub dir/a b.txt", 7), repo));
    assertEquals(List.of(repo.toString(), "--goto", repo.resolve("sub dir/a b.txt") + ":7", "sub dir/a b.txt",
        repo.toString()), calledWith(s));
    assertFalse(TerminalLauncher.processStarter().start(List.of(script("fails", "2").toString()), repo));
  }

  @Test
  void parsesToolsText() {
    String text = """
        VS Code = code $FILE
          # Off = off $FILE
        Images [PNG, .jpg] = gimp $FILE
        no equals sign
        = nameless
        Empty =
        Docs [md] = typora $FILE
        """ + ExternalTools.PRESETS;
    assertEquals(List.of("VS Code", "Images"), ExternalTools.forFile(text, "img/logo.Png").stream()
        .map(ExternalTools.Tool::name).toList());
    assertEquals(List.of("VS Code"), ExternalTools.forFile(text, "Makefile").stream().map(ExternalTools.Tool::name).toList());
    assertEquals(new ExternalTools.Tool("Docs", List.of("md"), "typora $FILE"), ExternalTools.forFile(text, "a.md").get(1));
    assertTrue(ExternalTools.forFile(ExternalTools.PRESETS, "a.md").isEmpty());
    assertEquals(List.of("bcomp", "/r/a.java", "-x"),
        ExternalTools.forFile("BC [java] = bcomp $FILE -x", "a.java").get(0).command(Path.of("/r"), "a.java", 1));
  }

  @Test
  void reportsCommandsThatCannotStart() throws IOException {
    Path repo = repo();
    FileManager.Result fm = FileManager.show(repo, null, "/nonexistent/fm $DIR");
    assertTrue(fm.message().startsWith("Could not show my repo: ‘/nonexistent/fm’ could not be started ("), fm.message());
    assertTrue(fm.message().endsWith(". Check its command in Settings → Integration."), fm.message());
    TerminalLauncher.Result t = TerminalLauncher.open(repo, "auto", "/nonexistent/term");
    assertTrue(t.message().startsWith("Could not start the terminal ‘/nonexistent/term’ ("), t.message());
    assertEquals("‘" + script("bad", "1") + "’ did not succeed. Check the command in Settings → Integration → Terminal.",
        TerminalLauncher.open(repo, "auto", tmp.resolve("bin/bad").toString()).message());
  }

  @Test
  void trashesOnlyWhatIsGone() throws IOException {
    Path file = Files.writeString(tmp.resolve("t-" + UUID.randomUUID()), "x");
    assertFalse(Trash.move(tmp.resolve("missing")));
    boolean moved = Trash.move(file);
    assertEquals(moved, !Files.exists(file));
    // gio puts the file into the user's trash; take it out again
    Path trash = Path.of(System.getProperty("user.home"), ".local/share/Trash");
    Files.deleteIfExists(trash.resolve("files").resolve(file.getFileName()));
    Files.deleteIfExists(trash.resolve("info").resolve(file.getFileName() + ".trashinfo"));
  }
}
