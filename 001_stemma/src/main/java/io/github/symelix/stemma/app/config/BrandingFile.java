package io.github.symelix.stemma.app.config;

import io.github.symelix.stemma.app.ai.Json;
import io.github.symelix.stemma.app.theme.AccentColor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code branding.json} file: one version-1 JSON object carrying the whole
 * look — the accent colour, the three brand colours, the graph colours with
 * branch colour rules, the company contact block and, optionally, the logo as
 * a Base64-embedded file.
 *
 * <p>A {@code branding.json} in the config folder makes the look file-managed:
 * {@link #loadManaged} reads it and stores its logo.
 */
public final class BrandingFile {

    private static final Logger LOG = LoggerFactory.getLogger(BrandingFile.class);

    /** The file name the managed mode looks for in the config folder. */
    public static final String NAME = "branding.json";

    static final int VERSION = 1;

    /** Largest accepted file. */
    static final long MAX_FILE_BYTES = 3_000_000;

    private BrandingFile() {
    }

    /**
     * Everything one branding file carries, decoded and validated. Empty parts
     * are empty strings (or no logo) — applying them wipes the matching
     * setting.
     */
    public record Content(String accent, Branding brand, String graphColors, String graphRules,
            byte[] logoBytes) {

        /** A short human-readable list of what the file sets. */
        public String summary() {
            var parts = new ArrayList<String>();
            if (!accent.isEmpty()) parts.add("accent colour " + accent);
            if (!brand.colours().isEmpty()) {
                parts.add("brand colours " + String.join(", ", brand.colours()));
            }
            if (!graphColors.isEmpty()) parts.add("graph colours");
            if (!graphRules.isBlank()) parts.add("branch colour rules");
            if (!brand.name().isEmpty()) parts.add("company “" + brand.name() + "”");
            // Whole kilobytes by integer division: 1500 bytes shows as "1 KB", anything under 1024
            // as "0 KB".
            if (logoBytes != null) parts.add("a logo (" + logoBytes.length / 1024 + " KB)");
            return parts.isEmpty() ? "nothing" : String.join(", ", parts);
        }
    }

    // --- Write -------------------------------------------------------------

    /** Writes the current settings as branding JSON. */
    public static String write(ViewSettings settings, Path configDir) throws IOException {
        // A null brand is written as the empty, disabled NONE.
        var brand = settings.brand == null ? Branding.NONE : settings.brand;
        var root = new LinkedHashMap<String, Object>();
        root.put("version", VERSION);
        root.put("accent", settings.accent == null ? "" : settings.accent);
        // Always three entries, empty strings for unset ones, so positions survive the round trip
        // through parse.
        root.put("brandColors", new ArrayList<>(
                List.of(brand.primary(), brand.secondary(), brand.tertiary())));
        var graph = new LinkedHashMap<String, Object>();
        graph.put("colors", settings.graphColors == null ? "" : settings.graphColors);
        graph.put("rules", settings.graphRules == null ? "" : settings.graphRules);
        root.put("graph", graph);
        var company = new LinkedHashMap<String, Object>();
        company.put("name", brand.name());
        company.put("street", brand.street());
        company.put("city", brand.city());
        company.put("country", brand.country());
        company.put("web", brand.web());
        company.put("email", brand.email());
        company.put("showInTitle", brand.inTitle());
        root.put("company", company);
        // The logo is embedded only when its file exists; a configured name without a file is left
        // out of the JSON.
        Optional<Path> logo = brand.logoFile(configDir);
        if (logo.isPresent()) {
            var logoSection = new LinkedHashMap<String, Object>();
            logoSection.put("name", brand.logo());
            logoSection.put("base64", Base64.getEncoder().encodeToString(
                    Files.readAllBytes(logo.get())));
            root.put("logo", logoSection);
        }
        return Json.write(root) + "\n";
    }

    // --- Parse -------------------------------------------------------------

    /** Decodes and validates a branding JSON document. */
    static Content parse(String json) throws IOException {
        Object rootValue;
        try {
            rootValue = Json.parse(json);
        } catch (RuntimeException e) {
            throw new IOException("The branding file is not valid JSON: " + e.getMessage());
        }
        if (!(rootValue instanceof Map<?, ?> root)) {
            throw new IOException("The branding file must contain one JSON object.");
        }

        var accent = str(root.get("accent"));
        if (!accent.isEmpty() && AccentColor.parse(accent).isEmpty()) {
            throw new IOException("The accent colour “" + accent + "” is not a colour (#rrggbb).");
        }
        var brandColours = new String[]{"", "", ""};
        if (root.get("brandColors") instanceof List<?> list) {
            // At most three entries are read; extra ones are ignored, missing ones stay empty, and
            // non-string entries count as empty.
            for (int i = 0; i < 3 && i < list.size(); i++) {
                var colour = str(list.get(i));
                if (!colour.isEmpty() && AccentColor.parse(colour).isEmpty()) {
                    throw new IOException("The brand colour “" + colour + "” is not a colour (#rrggbb).");
                }
                brandColours[i] = colour;
            }
        }
        var graphColors = "";
        var graphRules = "";
        if (root.get("graph") instanceof Map<?, ?> graph) {
            graphColors = str(graph.get("colors"));
            graphRules = str(graph.get("rules"));
            // Graph colours split on commas, semicolons or whitespace: "#aa0000; #00aa00" gives
            // two tokens, each of which must parse. The string is kept as written, only stripped.
            for (var one : graphColors.isBlank() ? new String[0] : graphColors.strip().split("[,;\\s]+")) {
                if (AccentColor.parse(one).isEmpty()) {
                    throw new IOException("The graph colour “" + one + "” is not a colour (#rrggbb).");
                }
            }
        }
        // A missing or non-object company section gives empty company fields.
        Map<?, ?> company = root.get("company") instanceof Map<?, ?> map ? map : Map.of();
        byte[] logoBytes = null;
        var logoName = "";
        if (root.get("logo") instanceof Map<?, ?> logo) {
            // Only the extension of the given name is used; the stored name becomes logo.<ext>,
            // never the name from the file.
            var name = str(logo.get("name")).toLowerCase(Locale.ROOT);
            var extension = name.contains(".")
                    ? name.substring(name.lastIndexOf('.') + 1) : "";
            if (!List.of("png", "jpg", "jpeg", "gif").contains(extension)) {
                throw new IOException("The logo must be a PNG, JPEG or GIF image.");
            }
            try {
                logoBytes = Base64.getDecoder().decode(str(logo.get("base64")));
            } catch (IllegalArgumentException e) {
                throw new IOException("The logo in the branding file is damaged.");
            }
            // The size is checked after decoding; the 3 MB file limit bounds the Base64 text, this
            // bounds the image bytes.
            if (logoBytes.length > Branding.MAX_LOGO_BYTES) {
                throw new IOException("The logo is larger than 1 MB.");
            }
            logoName = "logo." + extension;
        }

        // Branding from a file is always enabled; showInTitle counts only as the JSON boolean
        // true, not the string "true".
        var brand = new Branding(true,
                brandColours[0], brandColours[1], brandColours[2],
                str(company.get("name")), str(company.get("street")), str(company.get("city")),
                str(company.get("country")), str(company.get("web")), str(company.get("email")),
                Boolean.TRUE.equals(company.get("showInTitle")), logoName);
        return new Content(
                AccentColor.parse(accent).map(AccentColor::hex).orElse(""),
                brand, graphColors.strip(), graphRules, logoBytes);
    }

    private static String str(Object value) {
        // Numbers, booleans, objects and null all read as empty strings.
        return value instanceof String s ? s.strip() : "";
    }

    // --- Import, apply, manage ---------------------------------------------

    /** Reads and validates an import file. */
    public static Content read(Path file) throws IOException {
        LOG.trace("> read(file={})", file);
        // The size is checked before the whole file is read into memory.
        if (Files.size(file) > MAX_FILE_BYTES) {
            throw new IOException("The branding file is larger than 3 MB.");
        }
        Content content = parse(Files.readString(file, StandardCharsets.UTF_8));
        LOG.trace("< read done");
        return content;
    }

    /** Stores the content's logo, replacing any previous one; does nothing without a logo. */
    public static void storeLogo(Content content, Path configDir) throws IOException {
        if (content.logoBytes() == null) return;
        var dir = configDir.resolve(Branding.LOGO_DIR);
        Files.createDirectories(dir);
        // Every variant is removed, including the one about to be written, which is then created
        // fresh.
        for (var old : List.of("png", "jpg", "jpeg", "gif")) {
            Files.deleteIfExists(dir.resolve("logo." + old));
        }
        // Whenever logoBytes is set, parse has set the logo name to logo.<ext>.
        Files.write(dir.resolve(content.brand().logo()), content.logoBytes());
    }

    /** Applies the content to the settings (the caller saves). */
    public static void applyTo(Content content, ViewSettings settings) {
        // Every field is overwritten, so empty parts of the file clear the matching settings.
        settings.accent = content.accent();
        settings.graphColors = content.graphColors();
        settings.graphRules = content.graphRules();
        settings.brand = content.brand();
    }

    /**
     * Reads a {@code branding.json} in the config folder and stores its logo,
     * with errors routed to {@code onError}. Returns the content, or
     * {@code null} when there is no file or it could not be used.
     */
    public static Content loadManaged(Path configDir, Consumer<String> onError) {
        var file = configDir.resolve(NAME);
        // No file is the normal case: null without calling onError.
        if (!Files.isRegularFile(file)) return null;
        try {
            var content = read(file);
            storeLogo(content, configDir);
            return content;
        } catch (IOException e) {
            // Both an invalid file and a failure while storing its logo end here.
            onError.accept(NAME + " is ignored: " + e.getMessage());
            return null;
        }
    }

}
