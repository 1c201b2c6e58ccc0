package io.github.symelix.stemma.app.config;

import io.github.symelix.stemma.app.theme.AccentColor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

/**
 * The company identity of a library: three brand colours — the first drives
 * the accent colour, together they can serve as the graph's branch colours —
 * plus the company's contact data and logo.
 */
public record Branding(
        boolean enabled,
        String primary, String secondary, String tertiary,
        String name, String street, String city, String country, String web, String email,
        boolean inTitle, String logo) {

    /** Colours are normalised through {@link AccentColor} or left empty; texts are stripped. */
    public Branding {
        // Null or unparseable colours become empty strings rather than failing, so any properties
        // file yields a record; the other methods rely on never seeing null.
        primary = colour(primary);
        secondary = colour(secondary);
        tertiary = colour(tertiary);
        name = clean(name);
        street = clean(street);
        city = clean(city);
        country = clean(country);
        web = clean(web);
        email = clean(email);
        // The logo is just a file name — never a path, it lives in the folder.
        logo = (logo == null || logo.contains("/") || logo.contains("\\") || logo.contains(".."))
                ? "" : logo.strip();
    }

    /**
     * Disabled with every text empty, so accentOr and graphColorsOr always pass the caller's own
     * value through.
     */
    static final Branding NONE = new Branding(false, "", "", "", "", "", "", "", "", "", false, "");

    private static String clean(String value) {
        return value == null ? "" : value.strip();
    }

    private static String colour(String value) {
        // Each colour is normalised to AccentColor's hex form; an invalid input is dropped, not
        // rejected.
        return AccentColor.parse(value).map(AccentColor::hex).orElse("");
    }

    /** The non-empty brand colours in order. */
    List<String> colours() {
        var found = new ArrayList<String>();
        // Order stays primary, secondary, tertiary with empty ones skipped, so primary plus
        // tertiary gives a two-entry list.
        for (var colour : new String[]{primary, secondary, tertiary}) {
            if (!colour.isEmpty()) found.add(colour);
        }
        return found;
    }

    /** Whether branding is enabled. */
    boolean active() {
        return enabled;
    }

    /**
     * The accent colour the library actually wears: the primary brand colour
     * while branding is on and one is set, the given one otherwise.
     */
    String accentOr(String own) {
        // With branding off or no primary set, the caller's own value passes through unchanged,
        // even when it is null or empty.
        return enabled && !primary.isEmpty() ? primary : own;
    }

    /**
     * The branch colours the graph actually uses: the given palette when it is
     * set, otherwise the brand colours while branding is on and at least two
     * of them are set.
     */
    String graphColorsOr(String own) {
        if (own != null && !own.isBlank()) return own;
        // A single brand colour is not enough for a palette; with two or three set they are joined
        // as "a, b" or "a, b, c" in list order.
        return enabled && colours().size() >= 2 ? String.join(", ", colours()) : own;
    }

    // --- The address -------------------------------------------------------

    /**
     * The web address as a clickable URL — a bare host gets {@code https://}
     * in front of it; anything but http(s) is rejected.
     */
    public Optional<String> webUrl() {
        if (web.isEmpty() || web.chars().anyMatch(Character::isWhitespace)) return Optional.empty();
        var url = web.contains("://") ? web : "https://" + web;
        var lower = url.toLowerCase(Locale.ROOT);
        // The scheme test ignores case, but the URL is returned in its original case.
        return lower.startsWith("http://") || lower.startsWith("https://")
                ? Optional.of(url) : Optional.empty();
    }

    /**
     * Whether branding shows on the library start page at all — company data
     * exists or a logo file sits in the folder.
     */
    public boolean showsOnLibrary(Path configDir) {
        // The logo part checks the file system on every call, via logoFile.
        return enabled && (!name.isEmpty() || !web.isEmpty() || logoFile(configDir).isPresent());
    }

    // --- The company block -------------------------------------------------

    /**
     * The company address block, one line per entry — empty while branding is
     * off or nothing is entered.
     */
    public List<String> companyLines() {
        var lines = new ArrayList<String>();
        if (!enabled) return lines;
        if (!name.isEmpty()) lines.add(name);
        if (!street.isEmpty()) lines.add(street);
        if (!city.isEmpty() || !country.isEmpty()) {
            // City and country share one line; strip and the space collapse keep a lone city or
            // country free of stray spaces.
            lines.add((city + " " + country).strip().replaceAll("\\s+", " "));
        }
        if (!web.isEmpty()) lines.add(web);
        if (!email.isEmpty()) lines.add(email);
        return lines;
    }

    // --- Persistence -------------------------------------------------------

    private static final String P = "brand.";

    void write(Properties properties) {
        // Every key carries the "brand." prefix; read must use the same names for a round trip.
        properties.setProperty(P + "enabled", Boolean.toString(enabled));
        properties.setProperty(P + "primary", primary);
        properties.setProperty(P + "secondary", secondary);
        properties.setProperty(P + "tertiary", tertiary);
        properties.setProperty(P + "name", name);
        properties.setProperty(P + "street", street);
        properties.setProperty(P + "city", city);
        properties.setProperty(P + "country", country);
        properties.setProperty(P + "web", web);
        properties.setProperty(P + "email", email);
        properties.setProperty(P + "inTitle", Boolean.toString(inTitle));
        properties.setProperty(P + "logo", logo);
    }

    static Branding read(Properties properties) {
        // Missing keys come back null and the constructor turns them into empty strings;
        // parseBoolean(null) is false, so a file without brand keys reads as disabled.
        return new Branding(
                Boolean.parseBoolean(properties.getProperty(P + "enabled")),
                properties.getProperty(P + "primary"),
                properties.getProperty(P + "secondary"),
                properties.getProperty(P + "tertiary"),
                properties.getProperty(P + "name"),
                properties.getProperty(P + "street"),
                properties.getProperty(P + "city"),
                properties.getProperty(P + "country"),
                properties.getProperty(P + "web"),
                properties.getProperty(P + "email"),
                Boolean.parseBoolean(properties.getProperty(P + "inTitle")),
                properties.getProperty(P + "logo"));
    }

    // --- The logo: one file in the config folder --------------------------

    /** The folder inside the config directory holding the logo. */
    public static final String LOGO_DIR = "branding";

    /** Largest logo file accepted on import. */
    static final long MAX_LOGO_BYTES = 1_000_000;

    private static final List<String> LOGO_TYPES = List.of("png", "jpg", "jpeg", "gif");

    /**
     * Copies a logo file into the config folder (one logo at a time — older
     * variants are removed) and returns the new file name. PNG, JPEG and GIF
     * only.
     */
    public static String importLogo(Path source, Path configDir) throws IOException {
        var name = source.getFileName().toString();
        var extension = name.contains(".")
                ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        // The extension is checked, lower-cased, before the file is; a name without a dot gives ""
        // and is rejected.
        if (!LOGO_TYPES.contains(extension)) {
            throw new IOException(
                    "The logo must be a PNG, JPEG or GIF image (SVG is not supported yet).");
        }
        if (!Files.isRegularFile(source)) {
            throw new IOException("The file " + source + " does not exist.");
        }
        // The limit is 1,000,000 bytes.
        if (Files.size(source) > MAX_LOGO_BYTES) {
            throw new IOException("The logo is larger than 1 MB.");
        }
        var dir = configDir.resolve(LOGO_DIR);
        Files.createDirectories(dir);
        // The stored name is always logo.<ext>, whatever the source was called, so it passes the
        // constructor's plain-file-name check.
        var target = "logo." + extension;
        // Removing the other extensions leaves exactly one logo.* file; the same extension is
        // replaced by REPLACE_EXISTING below.
        for (var old : LOGO_TYPES) {
            if (!old.equals(extension)) Files.deleteIfExists(dir.resolve("logo." + old));
        }
        Files.copy(source, dir.resolve(target), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** The logo file in the config folder, absent when none is set or found. */
    public Optional<Path> logoFile(Path configDir) {
        if (logo.isEmpty()) return Optional.empty();
        var file = configDir.resolve(LOGO_DIR).resolve(logo);
        // Absent also when the named file was deleted after the setting was saved.
        return Files.isRegularFile(file) ? Optional.of(file) : Optional.empty();
    }

}
