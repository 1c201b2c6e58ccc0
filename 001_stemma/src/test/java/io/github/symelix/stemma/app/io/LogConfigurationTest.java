package io.github.symelix.stemma.app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import io.github.symelix.stemma.app.ai.AiLog;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogConfigurationTest {

    @TempDir
    Path dir;

    @Test
    void todaysLogsAreListedAndFilteredByTheirLevel() throws Exception {
        // logback.xml in a context of its own, so the tests' logging stays as it is.
        LoggerContext context = new LoggerContext();
        context.setMDCAdapter(new LogbackMDCAdapter());
        context.putProperty("stemma.log.dir", dir.toString());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(LogConfigurationTest.class.getResource("/logback.xml"));
        context.getLogger("x").info("started");
        context.getLogger("x").warn("disk almost full");
        context.getLogger(AiLog.LOGGER_NAME).info("not written while the AI log is off");
        context.getLogger(AiLog.LOGGER_NAME).setLevel(Level.INFO);
        context.getLogger(AiLog.LOGGER_NAME).info("[#1] request");
        context.stop();

        String day = LocalDate.now().toString();
        assertEquals(List.of(dir.resolve("stemma-" + day + ".log")), LogFiles.list(dir));
        List<Path> ai = LogFiles.list(dir, LogFiles.Kind.AI);
        assertEquals(List.of(dir.resolve("stemma-ai-" + day + ".log")), ai);
        String app = LogFiles.tail(LogFiles.list(dir).get(0), LogFiles.MAX_BYTES).text();
        assertEquals(2, LogFiles.view(app, LogFiles.Level.INFO, "").shown());
        assertTrue(LogFiles.view(app, LogFiles.Level.WARN, "").text().contains("WARN  [main] x - disk almost full"));
        String aiText = LogFiles.tail(ai.get(0), LogFiles.MAX_BYTES).text();
        assertTrue(aiText.contains("[#1] request") && !aiText.contains("not written") && !app.contains("request"));
    }
}
