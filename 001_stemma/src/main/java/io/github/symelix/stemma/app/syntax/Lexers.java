/*
 * Holds one factory per language, and each call builds a new lexer. Most factories fill a
 * CLikeLexer.Lang with keyword and type lists separated by spaces, comment markers and string
 * openers, then set its public flags before handing it to CLikeLexer. markup instead wraps the
 * JavaScript, CSS and Java lexers built by the factories here inside a MarkupLexer.
 */
package io.github.symelix.stemma.app.syntax;

import io.github.symelix.stemma.app.syntax.CLikeLexer.Lang;
import io.github.symelix.stemma.app.syntax.CLikeLexer.Str;

/**
 * Builds the lexer of each language: a {@link CLikeLexer} configured with the language's words,
 * comments and string forms, or the markup lexer with its embedded lexers.
 */
final class Lexers {

    /**
     * The list is one string of words between single spaces, so every continuation starts with a
     * space: without it "const" and "continue" would run together as "constcontinue". true, false
     * and null sit among the keywords. groovy appends to this string, so its own words also begin
     * with a space.
     */
    private static final String JAVA_KEYWORDS = "abstract assert break case catch class const"
            + " continue default do else enum extends final finally for goto if implements import"
            + " instanceof interface native new package private protected public return static"
            + " strictfp super switch synchronized this throw throws transient try volatile while"
            + " var record yield sealed permits true false null";

    /**
     * Shared with cpp, which appends its own keywords to this string; NULL, true and false are
     * listed here with the keywords.
     */
    private static final String C_KEYWORDS = "auto break case const continue default do else enum"
            + " extern for goto if inline register restrict return sizeof static struct switch"
            + " typedef union volatile while NULL true false";

    /**
     * cpp appends its wider character types and string to this list, so anything added here
     * reaches both C and C++.
     */
    private static final String C_TYPES = "char double float int long short signed unsigned void"
            + " bool size_t ssize_t ptrdiff_t int8_t int16_t int32_t int64_t uint8_t uint16_t"
            + " uint32_t uint64_t FILE";

    /**
     * Shared by plain JavaScript and TypeScript; javascript(true) appends the TypeScript words
     * after it.
     */
    private static final String JS_KEYWORDS = "async await break case catch class const continue"
            + " debugger default delete do else export extends finally for from function get if"
            + " import in instanceof let new of return set static super switch this throw try"
            + " typeof var void while with yield true false null undefined";

    private Lexers() {
    }

    /**
     * Java, with text blocks and annotations.
     *
     * @return the lexer
     */
    static Lexer java() {
        // The triple quote is listed ahead of the plain one. Every language here keeps that order
        // where one opener begins with another, as with r#" before r" in Rust.
        Lang lang = new Lang().keywords(JAVA_KEYWORDS)
                .types("boolean byte char double float int long short void")
                .strings(Str.multi("\"\"\""), Str.of("\""), Str.of("'"));
        // The flags are public fields set after the builder chain, since the chain only covers
        // words, types, comments and strings.
        lang.annotations = true;
        lang.capitalizedTypes = true;
        return new CLikeLexer(lang);
    }

    /**
     * Kotlin, whose triple-quoted strings are raw.
     *
     * @return the lexer
     */
    static Lexer kotlin() {
        // Kotlin calls no types(), so no lower-case word is listed as a type.
        Lang lang = new Lang().keywords("as break class continue do else false for fun if in"
                        + " interface is null object package return super this throw true try"
                        + " typealias typeof val var when while by catch constructor finally get"
                        + " import init set where abstract annotation companion const crossinline"
                        + " data enum expect actual external final infix inline inner internal"
                        + " lateinit noinline open operator out override private protected public"
                        + " reified sealed suspend tailrec vararg value")
                .strings(Str.raw("\"\"\""), Str.of("\""), Str.of("'"));
        lang.annotations = true;
        lang.capitalizedTypes = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * Groovy (and Gradle scripts), with triple-quoted strings of both quotes.
     *
     * @return the lexer
     */
    static Lexer groovy() {
        // Groovy reuses the Java keyword string and adds as, def, in, trait and threadsafe; the
        // leading space keeps "null" and "as" apart.
        Lang lang = new Lang().keywords(JAVA_KEYWORDS + " as def in trait threadsafe")
                .types("boolean byte char double float int long short void")
                .strings(Str.multi("\"\"\""), Str.multi("'''"), Str.of("\""), Str.of("'"));
        lang.annotations = true;
        lang.capitalizedTypes = true;
        return new CLikeLexer(lang);
    }

    /**
     * JavaScript, or TypeScript with its type words and decorators.
     *
     * @param typescript whether the TypeScript words are added
     * @return the lexer
     */
    static Lexer javascript(boolean typescript) {
        // All three quotes are set before the branch, so both dialects share them; the back quote
        // is the only multi form among them.
        Lang lang = new Lang().strings(Str.of("\""), Str.of("'"), Str.multi("`"));
        if (typescript) {
            lang.keywords(JS_KEYWORDS + " abstract as declare enum implements interface keyof"
                            + " namespace private protected public readonly type infer is"
                            + " satisfies module override")
                    .types("any boolean never number object string symbol unknown bigint");
            // Only TypeScript turns on annotations, for its decorators; plain JavaScript leaves
            // the flag as Lang has it.
            lang.annotations = true;
        } else {
            lang.keywords(JS_KEYWORDS);
        }
        lang.capitalizedTypes = true;
        return new CLikeLexer(lang);
    }

    /**
     * JSON: a string followed by a colon is a key.
     *
     * @return the lexer
     */
    static Lexer json() {
        // lineComments() is called with no markers and block with two nulls. Every later language
        // with a '#' marker makes the same block(null, null) call, and SQL alone sets a line
        // marker without it.
        Lang lang = new Lang().keywords("true false null").lineComments().block(null, null)
                .strings(Str.of("\""));
        lang.keyedStrings = true;
        return new CLikeLexer(lang);
    }

    /**
     * C, with preprocessor directives.
     *
     * @return the lexer
     */
    static Lexer c() {
        Lang lang = new Lang().keywords(C_KEYWORDS).types(C_TYPES);
        lang.preprocessor = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * C++, with preprocessor directives and raw strings.
     *
     * @return the lexer
     */
    static Lexer cpp() {
        // C++ starts from C_KEYWORDS and C_TYPES, so a word removed there also leaves C++. Its R"(
        // raw form is listed ahead of the plain quote. It passes '\0' in the place where the
        // shell's back quote passes '\\'.
        Lang lang = new Lang().keywords(C_KEYWORDS + " alignas alignof and bitand bitor catch"
                        + " class compl concept consteval constexpr constinit const_cast co_await"
                        + " co_return co_yield decltype delete dynamic_cast explicit export final"
                        + " friend mutable namespace new noexcept not nullptr operator or override"
                        + " private protected public reinterpret_cast requires static_assert"
                        + " static_cast template this thread_local throw try typeid typename using"
                        + " virtual xor")
                .types(C_TYPES + " wchar_t char8_t char16_t char32_t string")
                .strings(new Str("R\"(", ")\"", '\0', true, Kind.STRING, false),
                        Str.of("\""), Str.of("'"));
        lang.preprocessor = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * C#, with verbatim and raw strings and preprocessor directives.
     *
     * @return the lexer
     */
    static Lexer csharp() {
        Lang lang = new Lang().keywords("abstract as base break case catch checked class const"
                        + " continue default delegate do else enum event explicit extern false"
                        + " finally fixed for foreach goto if implicit in interface internal is"
                        + " lock namespace new null operator out override params private"
                        + " protected public readonly ref return sealed sizeof stackalloc static"
                        + " struct switch this throw true try typeof unchecked unsafe using"
                        + " virtual volatile while async await var get set value yield record"
                        + " init where partial")
                .types("bool byte char decimal double float int long object sbyte short string"
                        + " uint ulong ushort void dynamic nint nuint")
                // A verbatim string doubles its quote instead of escaping it.
                .strings(Str.raw("\"\"\""), new Str("@\"", "\"", '\0', true, Kind.STRING, true),
                        Str.of("\""), Str.of("'"));
        lang.preprocessor = true;
        lang.capitalizedTypes = true;
        // Without '$' in words, the '$' of an interpolated string is skipped and its quote opens.
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * Go, with raw back-quoted strings.
     *
     * @return the lexer
     */
    static Lexer go() {
        // Go uses Str.raw for the back quote where JavaScript uses Str.multi, in line with Go's
        // back-quoted strings, which take no escapes.
        Lang lang = new Lang().keywords("break case chan const continue default defer else"
                        + " fallthrough for func go goto if import interface map package range"
                        + " return select struct switch type var true false nil iota")
                .types("any bool byte complex64 complex128 error float32 float64 int int8 int16"
                        + " int32 int64 rune string uint uint8 uint16 uint32 uint64 uintptr")
                .strings(Str.of("\""), Str.of("'"), Str.raw("`"));
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * Rust. A single quote is left out, since it mostly marks lifetimes, not characters.
     *
     * @return the lexer
     */
    static Lexer rust() {
        // Both raw forms come before the plain quote, with r#" ahead of r". The plain quote is
        // Str.multi since a Rust string may span lines. No opener is given for the single quote.
        Lang lang = new Lang().keywords("as async await break const continue crate dyn else enum"
                        + " extern false fn for if impl in let loop match mod move mut pub ref"
                        + " return self Self static struct super trait true type unsafe use where"
                        + " while")
                .types("bool char f32 f64 i8 i16 i32 i64 i128 isize str u8 u16 u32 u64 u128"
                        + " usize")
                .strings(new Str("r#\"", "\"#", '\0', true, Kind.STRING, false),
                        new Str("r\"", "\"", '\0', true, Kind.STRING, false), Str.multi("\""));
        lang.capitalizedTypes = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * Python, with triple-quoted strings and decorators.
     *
     * @return the lexer
     */
    static Lexer python() {
        // True, False and None are keywords here, while bool, str and the other builtins are
        // listed as types.
        Lang lang = new Lang().keywords("False None True and as assert async await break class"
                        + " continue def del elif else except finally for from global if import"
                        + " in is lambda nonlocal not or pass raise return try while with yield"
                        + " match case")
                .types("bool bytes complex dict float frozenset int list object set str tuple"
                        + " type")
                .lineComments("#").block(null, null)
                .strings(Str.multi("\"\"\""), Str.multi("'''"), Str.of("\""), Str.of("'"));
        // annotations is on for decorators, which Python writes with @ as Java writes annotations.
        lang.annotations = true;
        lang.capitalizedTypes = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * Shell scripts: variables, multi-line quotes, and command substitution in back quotes.
     *
     * @return the lexer
     */
    static Lexer shell() {
        // The double quote is a multi form and the single quote raw, matching the shell, where
        // only double quotes expand variables and escapes. The back quote takes Kind.META and a
        // '\\' escape, so command substitution is painted apart from strings.
        Lang lang = new Lang().keywords("if then else elif fi case esac for select while until"
                        + " do done in function return break continue local export readonly"
                        + " declare unset shift exit source alias set trap eval exec")
                .lineComments("#").block(null, null)
                .strings(Str.multi("\""), Str.raw("'"),
                        new Str("`", "`", '\\', true, Kind.META, false));
        // dollarVariables is also set in dockerfile, makefile and conf.
        lang.dollarVariables = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * SQL, whose words ignore case and whose quotes are escaped by doubling.
     *
     * @return the lexer
     */
    static Lexer sql() {
        Lang lang = new Lang();
        // Set first: keywords() and types() lower-case the words only when this is on.
        lang.ignoreCase = true;
        // Both Str forms at the end double their quote, as in 'it''s'. The double quote, which SQL
        // uses for names, passes false in the fourth place, where the single quote passes true.
        lang.keywords("select from where insert into values update set delete create table alter"
                        + " drop index view primary key foreign references not null and or in is"
                        + " like between join inner left right outer full cross natural on using"
                        + " group by order having limit offset as distinct union all exists case"
                        + " when then else end begin commit rollback transaction grant revoke"
                        + " default unique check constraint if with returning asc desc database"
                        + " schema trigger procedure function return returns declare replace"
                        + " truncate true false")
                .types("int integer bigint smallint tinyint decimal numeric real float double"
                        + " char varchar text date time timestamp boolean blob clob serial uuid"
                        + " json")
                .lineComments("--")
                .strings(new Str("'", "'", '\0', true, Kind.STRING, true),
                        new Str("\"", "\"", '\0', false, Kind.STRING, true));
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * XML, HTML or JSP. HTML hands script and style bodies to the JavaScript and CSS lexers, JSP
     * hands scriptlets to the Java lexer; XML embeds nothing.
     *
     * @param jsp  whether JSP tags and expressions are recognised
     * @param html whether script and style elements are lexed as such
     * @return the lexer
     */
    static Lexer markup(boolean jsp, boolean html) {
        // html and jsp choose independently. markup(true, false) gives JSP with only the Java
        // lexer, markup(false, true) gives HTML with JavaScript and CSS, and markup(false, false)
        // gives plain XML with three nulls. The embedded lexers are new instances on each call.
        return new MarkupLexer(jsp, html ? javascript(false) : null,
                html ? new CssLexer(false) : null, jsp ? java() : null);
    }

    /**
     * Dockerfiles: upper-case instructions, shell variables and comments.
     *
     * @return the lexer
     */
    static Lexer dockerfile() {
        // ignoreCase stays off, so keywords() keeps these instructions upper case, as the SQL
        // comment on keywords() implies.
        Lang lang = new Lang().keywords("FROM AS RUN CMD LABEL MAINTAINER EXPOSE ENV ADD COPY"
                        + " ENTRYPOINT VOLUME USER WORKDIR ARG ONBUILD STOPSIGNAL HEALTHCHECK SHELL")
                .lineComments("#").block(null, null);
        lang.dollarVariables = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * Makefiles: directives, variables and comments.
     *
     * @return the lexer
     */
    static Lexer makefile() {
        // Only directives are keywords; targets and recipes get no word list.
        Lang lang = new Lang().keywords("ifeq ifneq ifdef ifndef else endif include sinclude"
                        + " define endef export unexport override vpath private undefine")
                .lineComments("#").block(null, null);
        lang.dollarVariables = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }

    /**
     * Generic configuration files: {@code #} comments, quotes, variables and switch words.
     *
     * @return the lexer
     */
    static Lexer conf() {
        // yes, no, on and off join true and false as keywords, the switch words that configuration
        // files use.
        Lang lang = new Lang().keywords("true false yes no on off").lineComments("#")
                .block(null, null);
        lang.dollarVariables = true;
        lang.identifierExtra = "_";
        return new CLikeLexer(lang);
    }
}
