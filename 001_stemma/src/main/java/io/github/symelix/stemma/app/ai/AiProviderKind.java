package io.github.symelix.stemma.app.ai;

import java.util.Locale;

/**
 * A provider for AI consultations: cloud services, a custom web service or local command line tools.
 */
public enum AiProviderKind {
    ANTHROPIC("Anthropic (Claude)"),
    OPENAI("OpenAI-compatible"),
    GITHUB_MODELS("GitHub Models"),
    COPILOT_CLI("GitHub Copilot (command line tool)"),
    CUSTOM("Custom web service"),
    LOCAL_TOOL("Local terminal tool"),
    ;

    public final String label;

    AiProviderKind(String label) {
        this.label = label;
    }

    /** Key in the settings file. */
    public String key() {
        // The key is the lowercase constant name, for example GITHUB_MODELS gives "github_models".
        // Renaming a constant changes the key stored in settings.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Provider per settings key; unknown keys fall back to Anthropic. */
    public static AiProviderKind fromKey(String key) {
        // A null key matches nothing and so also falls back to ANTHROPIC.
        for (AiProviderKind k : values()) {
            if (k.key().equals(key)) {
                return k;
            }
        }
        return ANTHROPIC;
    }
}
