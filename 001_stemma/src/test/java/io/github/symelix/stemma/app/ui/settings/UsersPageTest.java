/*
 * Drives the users settings page without a real host. It starts from a users file with one user
 * and a malformed line, plus a .mailmap to import. A Host proxy records the modal dialogs it is
 * asked to show and counts usersChanged calls. After the import and a merge, done through the
 * page's own button and modal, the file is reloaded to check how names, addresses and aliases were
 * combined.
 */
package io.github.symelix.stemma.app.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.avatar.UserBook;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsersPageTest {

    @TempDir
    Path dir;

    @Test
    void importsAMailmapMergesTwoUsersAndShowsTheProblemsOfTheFile() throws Exception {
        Path file = dir.resolve("users.txt");
        // Tab-separated records give the user u1 a name and an address; the third line, broken,
        // must be reported as skipped.
        Files.writeString(file, "name\tu1\tAda Lovelace\nemail\tu1\tada@home.example\nbroken\n");
        Path mailmap = dir.resolve(".mailmap");
        // Two mailmap entries. The first gives a proper name and address for an older address. The
        // second gives a proper name and address for a commit name and address.
        Files.writeString(mailmap, "Ada L. <ada@work.example> <ada@old.example>\n"
                + "Charles Babbage <cb@example.org> Charlie <charlie@example.org>\n");
        AppSettings edit = new AppSettings();
        edit.usersFile = file.toString();
        List<ModalSpec> modals = new ArrayList<>();
        int[] changed = {0};
        // Every proxied method returns null, so the page may only call Host methods that return
        // void or an object; a primitive return type would throw.
        Host host = (Host) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{Host.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("showModal")) modals.add((ModalSpec) args[0]);
                    if (method.getName().equals("usersChanged")) changed[0]++;
                    return null;
                });

        FxTest.call(() -> {
            UsersPage page = new UsersPage(host, edit, null);
            Node node = page.build();
            // On failure the message lists every label text on the page.
            assertTrue(texts(node).contains("Line 3 is skipped: broken"), texts(node).toString());
            page.importFrom(mailmap);
            // The import adds one user per mailmap line, which makes three with the existing one.
            assertEquals(3, UserBook.load(file).users().size());
            // "Merge into…" of the imported Ada (the second row), into the first user.
            List<Button> merges = FxTest.find(node, Button.class).stream()
                    .filter(b -> b.getText().equals("Merge into…")).toList();
            // The second button belongs to the second row, the user imported from the first
            // mailmap line.
            merges.get(1).fire();
            // Confirms the recorded modal with "into" set to "0", the index of the first user,
            // which runs the merge.
            modals.get(0).onOk().accept(Map.of("into", "0"));
            return null;
        });

        // Loaded after FxTest.call has returned, so it reads what the page wrote to the file.
        UserBook book = UserBook.load(file);
        assertEquals(List.of("Ada Lovelace", "Charles Babbage"), book.users().stream().map(u -> u.name).toList());
        // The merged user keeps its own address first, then the other user's proper and older
        // addresses, in mailmap order.
        assertEquals(List.of("ada@home.example", "ada@work.example", "ada@old.example"), book.users().get(0).emails);
        assertEquals(List.of("Ada L."), book.users().get(0).aliases);
        assertEquals(List.of("Charlie"), book.users().get(1).aliases);
        // Two notifications, matching the two changing actions: the import and the merge.
        assertEquals(2, changed[0]);
    }

    private static List<String> texts(Node root) {
        // Collects the text of every Labeled node under root, buttons included.
        return FxTest.find(root, Labeled.class).stream().map(Labeled::getText).toList();
    }
}
