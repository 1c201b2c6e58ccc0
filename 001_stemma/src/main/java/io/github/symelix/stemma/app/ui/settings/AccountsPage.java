/*
 * Builds the settings page that manages the credential vault and the list of Git accounts. build
 * fills two long-lived boxes through refresh, and each action that changes the vault or the
 * accounts calls refresh again, so the same boxes are rebuilt in place. Vault actions run through
 * modal dialogs whose callbacks re-open the dialog on invalid input. ensureReady chains the
 * set-password and unlock dialogs so a secret is written only once the vault is unlocked. Saving
 * an account with a typed secret goes through ensureReady, while saving without one writes
 * straight away.
 */
package io.github.symelix.stemma.app.ui.settings;

import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.CredentialService.Account;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.CredentialLookup;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The "Accounts" page of the settings screen.
 *
 * <p>A Git account binds a host (and a username) to a secret (token
 * or password) or to an SSH key. Secrets live in the {@link SecretVault},
 * protected by a master password.
 */
final class AccountsPage {

  /** Shortest master password that is accepted. */
  private static final int MIN_PASSWORD_LENGTH = 8;

  private final Host host;
  private final CredentialService accounts;
  /**
   * Holds the vault status text and its buttons; refresh clears and refills it, so the page keeps
   * this same node.
   */
  private final VBox storeBox = new VBox(10);
  /**
   * Holds one row per account, or a hint when there are none; refresh also rebuilds it.
   */
  private final VBox listBox = new VBox(8);

  AccountsPage(Host host) {
    this.host = host;
    this.accounts = host.credentials();
  }

  /**
   * Calls refresh before assembling the page so both boxes already have content when they are
   * placed; the add buttons pass null to open the editors in create mode.
   */
  Node build() {
    refresh();
    HBox add = new HBox(8,
        Ui.button("Add HTTPS account…", "primary", () -> editHttps(null)),
        Ui.button("Add SSH key…", "plain", () -> editSsh(null)));
    return Form.page(
        Form.heading("Credential store"),
        storeBox,
        Form.heading("Accounts"),
        Form.hint("Stemma uses the account whose host matches the remote's address. A repository can "
            + "choose a different account in its own settings. Changes on this page apply immediately."),
        listBox,
        add);
  }

  /** Rebuilds the vault status box and the account list from the current model. */
  private void refresh() {
    SecretVault vault = accounts.vault();
    storeBox.getChildren().clear();
    Label status;
    HBox buttons = new HBox(8);
    // The vault's state picks the buttons: with no vault yet the page offers to set a password, a
    // locked vault offers to unlock, and an unlocked one offers lock and change.
    if (!vault.exists()) {
      status = Form.hint("No master password yet. It protects the passwords and tokens of your accounts: "
          + "they are stored encrypted (AES-256) in the configuration folder, and the password is asked once per session.");
      buttons.getChildren().add(Ui.button("Set master password…", "primary", this::setMasterPassword));
    } else if (!vault.unlocked()) {
      status = Form.hint("Locked. Unlock it to use or change the stored passwords and tokens.");
      // Unlock gets refresh as its follow-up, so the status box switches to the unlocked view
      // after a correct password.
      buttons.getChildren().add(Ui.button("Unlock…", "primary", () -> unlock(this::refresh)));
    } else {
      status = Form.hint("Unlocked for this session.");
      // Lock calls refresh straight after locking so the status box shows the locked state.
      buttons.getChildren().addAll(
          Ui.button("Lock", "plain", () -> { vault.lock(); refresh(); }),
          Ui.button("Change master password…", "plain", this::changeMasterPassword));
    }
    storeBox.getChildren().addAll(status, buttons);

    listBox.getChildren().clear();
    List<Account> list = accounts.accounts();
    // With no accounts the loop below adds nothing, so this hint is the only child.
    if (list.isEmpty()) {
      listBox.getChildren().add(Form.hint("No accounts yet. Without one, system git uses your credential "
          + "helper and ssh-agent, and the built-in Git your SSH agent and keys."));
    }
    for (Account a : list) {
      listBox.getChildren().add(row(a));
    }
  }

  private Node row(Account a) {
    // Describes the credential for the second line; for an SSH account with user git on github.com
    // it reads, for example, github.com · git · SSH key /home/u/.ssh/id_ed25519, and an empty
    // username drops its separator.
    String kind = a.kind()
        == CredentialLookup.Kind.SSH_KEY
            ? "SSH key " + a.keyFile()
            : "HTTPS " + (a.hasSecret() ? "token or password stored" : "no secret stored");
    VBox text = new VBox(2,
        Ui.label(a.label(), 13, 600, "text"),
        Ui.label(a.host()
            + (a.username().isEmpty() ? "" : " · " + a.username())
            + " · " + kind, 11.5, 400, "text-2"));
    // Created with an empty action and wired below, because the handler must read and change this
    // same button's text.
    Button remove = Ui.button("Remove", "danger-ghost", () -> { });
    remove.setOnAction(e -> {
      // Armed two-click: the first click arms, the second removes.
      if (!"Really remove?".equals(remove.getText())) {
        remove.setText("Really remove?");
        return;
      }
      try {
        accounts.remove(a.id());
        host.toast(I18n.t("Removed the account {0}", a.label()), Tone.INFO);
      } catch (IOException ex) {
        host.toast(I18n.t("Cannot remove the account: {0}", ex.getMessage()), Tone.ERROR);
      }
      // Runs after success or failure; the rebuilt list replaces this row, which also drops the
      // armed label.
      refresh();
    });
    HBox row = new HBox(10, text, Ui.spacer(),
        Ui.button("Edit…", "plain", () -> {
          // SSH_KEY accounts open the SSH editor; any other kind opens the HTTPS editor.
          if (a.kind() == CredentialLookup.Kind.SSH_KEY) {
            editSsh(a);
          } else {
            editHttps(a);
          }
        }),
        remove);
    row.setAlignment(Pos.CENTER_LEFT);
    row.getStyleClass().add("table-like-row");
    return row;
  }

  // ── Master password ───────────────────────────────────────────────────

  private void setMasterPassword() {
    // Entry from the status box: nothing further runs after the vault is created.
    setMasterPassword(() -> { });
  }

  /** Asks for a new master password and runs then once the vault has been created. */
  private void setMasterPassword(Runnable then) {
    host.showModal(new ModalSpec("Set the master password",
        "It encrypts the passwords and tokens of your accounts. If you forget it they cannot "
            + "be recovered; you would add the accounts again.",
        List.of(
            ModalSpec.Field.password("a", "Master password (at least 8 characters)", true),
            ModalSpec.Field.password("b", "Repeat it", true)),
        "Set password", false, values -> {
          // A mismatch or a short password shows an error and opens a fresh dialog with the same
          // follow-up, so then still runs once a valid password is accepted; a 7-character
          // password, for example, fails the check against 8.
          if (!values.get("a").equals(values.get("b"))) {
            host.toast("The two passwords differ", Tone.ERROR);
            setMasterPassword(then);
            return;
          }
          if (values.get("a").length() < MIN_PASSWORD_LENGTH) {
            host.toast(I18n.t("Use at least {0} characters", MIN_PASSWORD_LENGTH), Tone.ERROR);
            setMasterPassword(then);
            return;
          }
          try {
            // then runs only when create succeeds; refresh runs either way so the status box
            // reflects whether a vault now exists.
            accounts.vault().create(values.get("a").toCharArray());
            host.toast("Master password set", Tone.OK);
            then.run();
          } catch (IOException e) {
            host.toast(I18n.t("Cannot create the credential file: {0}", e.getMessage()), Tone.ERROR);
          }
          refresh();
        }));
  }

  private void unlock(Runnable then) {
    host.showModal(new ModalSpec("Unlock the credential store", "Enter your master password.",
        List.of(ModalSpec.Field.password("pw", "Master password", true)),
        "Unlock", false, values -> {
          try {
            // cleanUp runs after a successful unlock and before then; a wrong password re-prompts
            // with the same then, while a read error only shows a toast and drops then.
            accounts.vault().unlock(values.get("pw").toCharArray());
            accounts.cleanUp();
            then.run();
          } catch (SecretVault.WrongPasswordException e) {
            host.toast("Wrong master password", Tone.ERROR);
            unlock(then);
          } catch (IOException e) {
            host.toast(I18n.t("Cannot read the credential file: {0}", e.getMessage()), Tone.ERROR);
          }
        }));
  }

  private void changeMasterPassword() {
    host.showModal(new ModalSpec("Change the master password",
        "The stored secrets are encrypted again with the new password.",
        List.of(
            ModalSpec.Field.password("old", "Current master password", true),
            ModalSpec.Field.password("a", "New master password (at least 8 characters)", true),
            ModalSpec.Field.password("b", "Repeat the new one", true)),
        "Change", false, values -> {
          // Both checks share one message; a failure re-opens an empty dialog, including the
          // current-password field.
          if (!values.get("a").equals(values.get("b")) || values.get("a").length() < MIN_PASSWORD_LENGTH) {
            host.toast(I18n.t("The new passwords must match and have at least {0} characters", MIN_PASSWORD_LENGTH), Tone.ERROR);
            changeMasterPassword();
            return;
          }
          try {
            // Unlike the checks above, a wrong current password or a write error only shows a
            // toast and does not re-open the dialog; this callback does not call refresh.
            accounts.vault().changePassword(values.get("old").toCharArray(), values.get("a").toCharArray());
            host.toast("Master password changed", Tone.OK);
          } catch (SecretVault.WrongPasswordException e) {
            host.toast("The current master password is wrong", Tone.ERROR);
          } catch (IOException e) {
            host.toast(I18n.t("Cannot write the credential file: {0}", e.getMessage()), Tone.ERROR);
          }
        }));
  }

  /**
   * Ensures the vault can take a secret now: asks for a master password
   * when there is none yet, unlocks an existing vault behind a prompt, or runs
   * {@code then} at once when it is already unlocked.
   */
  void ensureReady(Runnable then) {
    SecretVault vault = accounts.vault();
    // When there is no vault yet, then runs once the master password has been set and the vault
    // is ready.
    if (vault.unlocked()) {
      then.run();
    } else if (!vault.exists()) {
      host.toast("Set a master password first: it protects the secrets of your accounts",
          Tone.INFO);
      // After the vault is created, ensureReady is entered again so the new state decides: an
      // unlocked vault runs then at once, a locked one leads to the unlock prompt.
      setMasterPassword(() -> ensureReady(then));
    } else {
      // The vault exists but is locked: then runs only after a correct password.
      unlock(then);
    }
  }

  // ── Account editors ───────────────────────────────────────────────────

  private void editHttps(Account existing) {
    boolean isNew = existing == null;
    // For a new account every field starts empty and the secret is required; when editing, the
    // fields show the stored values and the secret may stay empty to keep the stored one.
    host.showModal(new ModalSpec(isNew ? "Add an HTTPS account" : "Edit " + existing.label(),
        "For remotes that start with https://. Use an access token where the service offers "
            + "them: GitHub and GitLab no longer accept account passwords for Git.",
        List.of(
            new ModalSpec.Field("label", "Name", "GitHub (work)",
                isNew ? "" : existing.label(), true),
            new ModalSpec.Field("host", "Host", "github.com  or  *.example.org",
                isNew ? "" : existing.host(), true),
            new ModalSpec.Field("user", "User name", "", isNew ? "" : existing.username(), true),
            ModalSpec.Field.password("secret",
                isNew ? "Access token or password" : "Access token or password (empty = keep)",
                isNew)),
        isNew ? "Add account" : "Save", false,
        values -> save(existing, CredentialLookup.Kind.HTTPS, values)));
  }

  private void editSsh(Account existing) {
    boolean isNew = existing == null;
    // The SSH user defaults to git for a new key and is optional; the passphrase is optional in
    // both modes.
    host.showModal(new ModalSpec(isNew ? "Add an SSH key" : "Edit " + existing.label(),
        "For remotes like git@github.com:team/project.git. Name the private key file; "
            + "Stemma never copies it.",
        List.of(
            new ModalSpec.Field("label", "Name", "GitHub key", isNew ? "" : existing.label(), true),
            new ModalSpec.Field("host", "Host", "github.com", isNew ? "" : existing.host(), true),
            new ModalSpec.Field("user", "SSH user", "git", isNew ? "git" : existing.username(), false),
            new ModalSpec.Field("key", "Private key file", "~/.ssh/id_ed25519",
                isNew ? "" : existing.keyFile(), true),
            ModalSpec.Field.password("secret",
                isNew ? "Key passphrase (if the key has one)" : "Key passphrase (empty = keep)",
                false)),
        isNew ? "Add key" : "Save", false,
        values -> save(existing, CredentialLookup.Kind.SSH_KEY, values)));
  }

  /** Persists one account; a typed secret is stored once the vault is ready. */
  private void save(Account existing, CredentialLookup.Kind kind, Map<String, String> values) {
    // A missing secret entry counts as empty, which decides below whether the vault is needed.
    String secret = values.getOrDefault("secret", "");
    Runnable write = () -> {
      try {
        // Only SSH accounts keep a key path, expanded from ~/; HTTPS accounts store an empty one.
        String key = kind == CredentialLookup.Kind.SSH_KEY ? expand(values.get("key")) : "";
        String user = values.getOrDefault("user", "").strip();
        Account account;
        // A new account goes through add, which supplies the id; an edit builds a replacement
        // record with the old id and the old hasSecret flag and hands it to update.
        if (existing == null) {
          account = accounts.add(values.get("label"), kind, values.get("host"), user, key);
        } else {
          account = new Account(existing.id(), values.get("label").strip(), kind,
              values.get("host").strip(), user, key, existing.hasSecret());
          accounts.update(account);
        }
        // An empty secret leaves any stored secret untouched, so editing without retyping keeps
        // it.
        if (!secret.isEmpty()) {
          accounts.setSecret(account.id(), secret);
        }
        host.toast((existing == null ? "Added " : "Saved ") + account.label(), Tone.OK);
      } catch (IOException e) {
        host.toast(I18n.t("Cannot save the account: {0}", e.getMessage()), Tone.ERROR);
      }
      // Runs after success or failure so the list shows the saved state.
      refresh();
    };
    // A typed secret needs the vault; without one the account is saved
    // without touching the vault.
    if (secret.isEmpty()) {
      write.run();
    } else {
      // ensureReady may first show the set-password or unlock dialogs; write runs only once the
      // vault is unlocked.
      ensureReady(write);
    }
  }

  /** A leading {@code ~/} in a key file path expands to the user's home. */
  private static String expand(String path) {
    // Null gives an empty path. With user.home /home/u, ~/.ssh/id_ed25519 becomes
    // /home/u/.ssh/id_ed25519, since substring(1) keeps the slash; a bare ~ is left as it is, and
    // a missing user.home falls back to the current directory.
    String p = path == null ? "" : path.strip();
    return p.startsWith("~/") ? System.getProperty("user.home", ".") + p.substring(1) : p;
  }
}
