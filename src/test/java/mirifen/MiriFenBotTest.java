/*
 * Seeds run/ with a token and one saved zone, then starts MiriFenBot.main once on a daemon thread,
 * aimed at a local Discord server through discord.api.url. Each test then acts as users and reads
 * the bot's output lines, in order, from the server's printed queue. The bot and
 * run/user_data.json are shared by all tests, so each test uses its own user id.
 */
package mirifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import discord.DiscordStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts MiriFenBot through main against the Discord stand-in and talks to it as users would.
 */
class MiriFenBotTest {
    private static DiscordStandIn discord;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(Path.of("run"));
        Files.writeString(Path.of("run/token.txt"), "OTAw.stand.in\n");
        Files.writeString(Path.of("run/user_data.json"), "{\"7002\":{\"timezone\":\"America/Chicago\"}}");
        // Port 0 lets the system choose a free port, which port() reads back.
        discord = new DiscordStandIn(0);
        // This must be set before main starts, so that the bot connects to this server.
        System.setProperty("discord.api.url", "http://127.0.0.1:" + discord.port());
        Thread bot = new Thread(() -> MiriFenBot.main(new String[0]));
        bot.setDaemon(true);
        bot.start();
        // The server prints this line when the bot identifies on the gateway.
        assertEquals("bot logged in", next());
        // Gives main the moment it needs to register the handlers after login.
        Thread.sleep(2000);
    }

    @BeforeEach
    void clear() {
        discord.printed.clear();
    }

    private static String next() throws InterruptedException {
        // Returns null when no line arrives within 20 seconds, so a missing reply fails the assert
        // instead of blocking.
        return discord.printed.poll(20, TimeUnit.SECONDS);
    }

    private static String conversion(String text, int hour, int minute, String zone) {
        // Gives today's date at that time in the zone, as epoch seconds; on a day whose UTC
        // midnight is second D, 1:00 PM UTC gives D + 46800.
        long seconds = LocalTime.of(hour, minute).atDate(LocalDate.now()).atZone(ZoneId.of(zone)).toEpochSecond();
        return "bot: `" + text + "` is <t:" + seconds + ":t> in your location";
    }

    @Test
    void startLoadsSavedUsers() throws Exception {
        discord.say("7002", "`1:00 PM`");
        assertEquals(conversion("1:00 PM", 13, 0, "America/Chicago"), next());
    }

    @Test
    void convertsEveryQuotedTimeInUtcAndPassesOverImpossibleOnes() throws Exception {
        // 13:00 PM is no valid time, so the first reply expected comes from the next message: two
        // conversions in the order quoted, with the unquoted 9:30 AM left out; 7001 has no saved
        // zone, so UTC is expected.
        discord.say("7001", "at `13:00 PM`");
        discord.say("7001", "at `1:00 PM` or `09:30 am`, not 9:30 AM");
        assertEquals(conversion("1:00 PM", 13, 0, "UTC"), next());
        assertEquals(conversion("09:30 am", 9, 30, "UTC"), next());
    }

    @Test
    void tzSetSendsMenuOfFiveZones() throws Exception {
        discord.say("7003", "?tz set");
        assertEquals("bot: Select your timezone:", next());
        List<String> values = new ArrayList<>();
        for(int i = 0; i < 5; i++) values.add(next().split(" = ")[1]);
        assertEquals(List.of("America/Los_Angeles", "America/Chicago", "America/Detroit", "Europe/London",
                "Europe/Stockholm"), values);
    }

    @Test
    void pickingZoneSavesItAndAnswersOnlyThatUser() throws Exception {
        discord.say("7004", "?tz set");
        // Drains the prompt and the five option lines, so the next line read is the reply to the
        // pick.
        for(int i = 0; i < 6; i++) next();
        discord.pick("7004", "Europe/Stockholm");
        assertEquals("bot (only 7004 sees): Your timezeone has been updated to `Europe/Stockholm`", next());
        assertTrue(Files.readString(Path.of("run/user_data.json")).contains("\"7004\":{\"timezone\":\"Europe/Stockholm\"}"));
        discord.say("7004", "`1:00 PM`");
        assertEquals(conversion("1:00 PM", 13, 0, "Europe/Stockholm"), next());
    }

    @Test
    void badCommandsGetSyntaxException() throws Exception {
        discord.say("7005", "?tz");
        assertTrue(next().startsWith("bot: Command Syntax Exception! "));
        discord.say("7005", "?foo");
        assertTrue(next().startsWith("bot: Command Syntax Exception! "));
    }
}
