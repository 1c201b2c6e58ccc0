package io.github.symelix.stemma.app.syntax;

/**
 * Category of a syntax highlighted text span.
 */
public enum Kind {
    /** Unstyled code. */
    PLAIN,
    /** Reserved words and at-rules. */
    KEYWORD,
    /** Type names, CSS classes and IDs. */
    TYPE,
    /** String and character literals. */
    STRING,
    /** Line and block comments. */
    COMMENT,
    /** Numeric literals and colors. */
    NUMBER,
    /** Annotations, preprocessor directives, variables, pseudo-classes. */
    META,
    /** Element and selector names. */
    TAG,
    /** Attribute names and CSS attribute selectors. */
    ATTRIBUTE,
    /** Keys and property names. */
    KEY
}
