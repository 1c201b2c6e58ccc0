package io.github.symelix.stemma.app.theme;

/** Semantic tone for feedback text, naming the theme colour token it is shown in. */
public enum Tone {
    /**
     * Each token names a stylesheet colour, for example Theme.color(tone.token).
     */
    OK("green"),
    ERROR("red"),
    INFO("faint");

    public final String token;

    Tone(String token) {
        this.token = token;
    }
}
