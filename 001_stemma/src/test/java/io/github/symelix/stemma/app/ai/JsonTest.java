package io.github.symelix.stemma.app.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JsonTest {

    @Test
    void readsAndWritesValues() {
        Object v = Json.parse(" {\"b\": [1, -2.5e1, true, null], \"a\": \"\\u00e9\\n\\\"q\\\"\", \"n\": 12345678901234567890} ");
        assertEquals(List.of("b", "a", "n"), List.copyOf(((Map<?, ?>) v).keySet()));
        assertEquals(List.of(1L, -25.0, true), ((List<?>) Json.path(v, "b")).subList(0, 3));
        assertEquals("é\n\"q\"", Json.path(v, "a"));
        assertEquals(1.2345678901234567e19, Json.path(v, "n"));
        assertEquals(v, Json.parse(Json.write(v)));
        assertEquals("\"tab\\there \\u0001\"", Json.quote("tab\there \u0001"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "{", "{\"a\" 1}", "{a: 1}", "[1,]", "[1 2]", "01", "1.", "-", "tru", "\"open",
        "\"bad \\x\"", "\"line\nbreak\"", "{} x", "'single'", "NaN"})
    void refusesMalformedText(String text) {
        assertThrows(IllegalArgumentException.class, () -> Json.parse(text));
    }

    @Test
    void pathMissesAreNull() {
        Object v = Json.parse("{\"choices\": [{\"message\": {\"content\": \"hi\"}}], \"n\": 3}");
        assertEquals("hi", Json.path(v, "choices.0.message.content"));
        for (String miss : List.of("choices.1.message", "choices.x", "choices.-1", "n.value", "error.message",
                "choices.0.message.content.more")) {
            assertNull(Json.path(v, miss), miss);
        }
    }
}
