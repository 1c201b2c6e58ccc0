package io.github.symelix.stemma.app.ui.dialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An inline dialog: a title, a few input fields pinned under the header, and a CTA.
 */
public record ModalSpec(
    String title,
    String description,
    List<Field> fields,
    String cta,
    boolean danger,
    java.util.function.Consumer<Map<String, String>> onOk,
    /** The field fillable with an AI-suggested message, or null. */
    Suggest suggest) {

  /** {@link Field#placeholder()} is a translation key and {@link Field#value()} the literal text. */
  public record Field(String key, String label, String placeholder, String value, boolean required, Kind kind,
      List<Choice> choices) {
    /** A plain text field. */
    public Field(String key, String label, String placeholder, String value, boolean required) {
      // A plain field is TEXT and has no choices.
      this(key, label, placeholder, value, required, Kind.TEXT, List.of());
    }
    /** A field of the given kind. */
    public Field(String key, String label, String placeholder, String value, boolean required, Kind kind) {
      this(key, label, placeholder, value, required, kind, List.of());
    }

    /** A group of radio buttons; {@code selectedKey} is the default choice. */
    public static Field choice(String key, String label, String selectedKey, List<Choice> choices) {
      // A choice field is never required. Its value holds the preselected key rather than display
      // text.
      return new Field(key, label, "", selectedKey, false, Kind.CHOICE, choices);
    }

    public static Field of(String key, String label, String placeholder, boolean required) {
      return new Field(key, label, placeholder, "", required);
    }

    public static Field withValue(String key, String label, String value) {
      return new Field(key, label, "", value, false);
    }

    public static Field multiline(String key, String label, String placeholder, String value, boolean required) {
      return new Field(key, label, placeholder, value, required, Kind.MULTILINE);
    }

    public static Field password(String key, String label, boolean required) {
      return new Field(key, label, "", "", required, Kind.PASSWORD);
    }

    public static Field check(String key, String label, boolean checked) {
      // The value is stored as "true" or "false". The overlay reads it with Boolean.parseBoolean,
      // so any other text shows unchecked.
      return new Field(key, label, "", Boolean.toString(checked), false, Kind.CHECK);
    }
  }

  /**
   * TEXT has no branch of its own in the overlay; it uses the default single-line input.
   */
  public enum Kind { TEXT, MULTILINE, CHECK, PASSWORD, CHOICE }

  /** One option of a {@link Kind#CHOICE} field. */
  public record Choice(String key, String label, String hint) {}

  /** Fills {@link #targetKey()} asynchronously from the form's values ("Suggest message"). */
  public record Suggest(String targetKey,
      Function<Map<String, String>, CompletableFuture<String>> ask) {}

  /** A modal without the suggest button. */
  public ModalSpec(String title, String description, List<Field> fields, String cta, boolean danger,
      java.util.function.Consumer<Map<String, String>> onOk) {
    // A null suggest means the overlay adds no suggest button.
    this(title, description, fields, cta, danger, onOk, null);
  }
}
