/*
 * Pairs each highlightable language with a display title and a factory for its lexer. The lexer is
 * built on the first call to lexer() and then cached, so every later caller, such as Highlighter,
 * gets the same instance. Per-file progress stays in the State that Highlighter creates and passes
 * in.
 */
package io.github.symelix.stemma.app.syntax;

import java.util.function.Supplier;

/**
 * Languages that can be syntax highlighted, each with its own {@link Lexer}.
 */
public enum Language {
    /**
     * Method references and lambdas defer construction, so no lexer exists until lexer() is first
     * called for that constant.
     */
    JAVA("Java", Lexers::java),
    KOTLIN("Kotlin", Lexers::kotlin),
    GROOVY("Groovy", Lexers::groovy),
    JAVASCRIPT("JavaScript", () -> Lexers.javascript(false)),
    TYPESCRIPT("TypeScript", () -> Lexers.javascript(true)),
    JSON("JSON", Lexers::json),
    C("C", Lexers::c),
    CPP("C++", Lexers::cpp),
    CSHARP("C#", Lexers::csharp),
    GO("Go", Lexers::go),
    RUST("Rust", Lexers::rust),
    PYTHON("Python", Lexers::python),
    SHELL("Shell", Lexers::shell),
    SQL("SQL", Lexers::sql),
    XML("XML", () -> Lexers.markup(false, false)),
    HTML("HTML", () -> Lexers.markup(false, true)),
    JSP("JSP", () -> Lexers.markup(true, true)),
    CSS("CSS", () -> new CssLexer(false)),
    SCSS("SCSS", () -> new CssLexer(true)),
    PROPERTIES("Properties", () -> new PropertiesLexer(PropertiesLexer.Style.PROPERTIES)),
    INI("INI", () -> new PropertiesLexer(PropertiesLexer.Style.INI)),
    TOML("TOML", () -> new PropertiesLexer(PropertiesLexer.Style.TOML)),
    YAML("YAML", YamlLexer::new),
    DOCKERFILE("Dockerfile", Lexers::dockerfile),
    MAKEFILE("Makefile", Lexers::makefile),
    CONF("Configuration", Lexers::conf);

    private final String title;
    private final Supplier<Lexer> factory;
    /**
     * Cached instance that stays null until the first lexer() call fills it.
     */
    private Lexer lexer;

    Language(String title, Supplier<Lexer> factory) {
        this.title = title;
        this.factory = factory;
    }

    /**
     * Returns the display name of the language.
     *
     * @return the title
     */
    public String title() {
        return title;
    }

    /**
     * Returns the lazily created, shared lexer for this language.
     *
     * @return the lexer
     */
    synchronized Lexer lexer() {
        // Because the method is synchronized, two threads asking at once build only one lexer for
        // this constant.
        if (lexer == null) {
            lexer = factory.get();
        }
        return lexer;
    }
}
