package io.github.symelix.stemma.app.syntax;

/**
 * What a line leaves behind for the next: the mode carried over, the
 * lexer's extra fields, and the state of an embedded lexer.
 */
final class State {

    /**
     * Mode 0 is every lexer's starting mode, so a new State begins there.
     */
    int mode;
    /**
     * YamlLexer keeps the indent of a block scalar's key here.
     */
    int aux;
    int depth;
    /** the open tag's name, lower-cased; "%" for a JSP directive */
    String tag = "";
    /** whether the open tag is a closing one, or another mode's flag */
    boolean flag;
    /** the state of a nested lexer, inside an embedded script */
    State inner;

    /**
     * Created on first use; setting inner to null gives the next embedded block a fresh state.
     */
    State inner() {
        if (inner == null) inner = new State();
        return inner;
    }
}
