/*
 * Runs a Discord bot that turns times written in backticks, such as `3:30 PM`, into Discord
 * timestamps that each reader sees in their own zone. Each sender's zone comes from the shared
 * user store and defaults to UTC. The ?tz set command posts a dropdown of zones, and choosing one
 * stores it and saves the file. main loads the store before register so that saved zones are used.
 */
package mirifen;

import com.mojang.brigadier.CommandDispatcher;

import discord4j.core.event.domain.interaction.SelectMenuInteractionEvent;
import discord4j.core.event.domain.message.MessageCreateEvent;
import discord4j.core.object.component.ActionRow;
import discord4j.core.object.component.SelectMenu;
import discord4j.core.object.entity.User;
import discord4j.core.spec.MessageCreateSpec;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mirifen.core.Bot;
import mirifen.core.CommandContext;
import mirifen.core.CommandHelper;

import reactor.core.publisher.Mono;

public class MiriFenBot extends Bot {
    /**
     * The space and the AM/PM suffix are always required; the (?i) flag makes the suffix
     * case-insensitive. Hours 1 to 12 and minutes 00 to 59 match, as the "h:mm a" formatter parses.
     */
    private final static String timeFormatRegex = "(?:1[0-2]|0?[1-9]):[0-5]\\d(?: (?i)(AM|PM))";

    /**
     * Links the dropdown sent by ?tz set to the handler that reads its choice, so both must use
     * this same ID.
     */
    public final static String SET_TIMEZONE_DROPDOWN_ID = "set_timezone";

    public MiriFenBot(String token) {
        super(token);
    }

    /**
     * Loads the saved users, logs in with the token in run/token.txt and runs until disconnected.
     */
    public static void main(String[] args) {
        DataManager.USERS.loadFromFile();
        MiriFenBot bot = new MiriFenBot(DataManager.readAsString("./run/token.txt").trim());
        bot.register();
        // Blocks the main thread until the gateway disconnects, which keeps the process alive.
        bot.client.onDisconnect().block();
    }

    @Override
    protected void onDisconnect() {

    }

    @Override
    public void register() {
        super.register();

        client.getEventDispatcher().on(MessageCreateEvent.class).subscribe(event -> {
            String content = event.getMessage().getContent();
            // The non-greedy match takes each backtick pair separately, so each of several times
            // in one message gets its own reply.
            Matcher m = Pattern.compile("`(.*?)`").matcher(content);

            User user = event.getMessage().getAuthor().orElse(null);
            if(user == null || user.isBot()) return;
            // A user who never chose a zone gets a fresh record with UTC, and this record is not
            // stored.
            UserData dat = DataManager.USERS.getOr(user.getId().asString(), new UserData());

            while(m.find()) {
                String text = m.group(1);
                // matches requires the whole backtick text to be a time, so `at 3:30 PM` is
                // skipped.
                if(text.matches(timeFormatRegex)) {

                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("h:mm a");

                    // Upper-casing lets a lower-case am or pm, which the pattern accepts, parse
                    // against the formatter's AM/PM text.
                    LocalTime localTime = LocalTime.parse(text.toUpperCase(), formatter);
                    // The time is placed on today's date in the system default zone and then read
                    // in the sender's stored zone. For example, 3:30 PM with America/Chicago
                    // becomes 3:30 PM Chicago time on that date.
                    ZonedDateTime zonedDateTime = localTime.atDate(LocalDate.now()).atZone(ZoneId.of(dat.timezone));

                    String cutTime = Long.toString(zonedDateTime.toInstant().toEpochMilli());
                    // Dropping the last three digits turns milliseconds into the seconds that the
                    // <t:...:t> tag expects. For example, 1700000000000 becomes 1700000000.
                    cutTime = cutTime.substring(0, cutTime.length() - 3);
                    sendMessage(event.getMessage().getChannel(), "`" + text + "` is <t:" + cutTime + ":t> in your location");
                }
            }
        });

        // This form of on takes a handler that returns a Mono, which the trailing subscribe
        // starts. Select menus with any other ID get an empty Mono and no reply.
        client.getEventDispatcher().on(SelectMenuInteractionEvent.class, event -> {
            if(event.getCustomId().equals(SET_TIMEZONE_DROPDOWN_ID)) {
                User user = event.getInteraction().getUser();
                UserData dat = DataManager.USERS.getOr(user.getId().asString(), new UserData());
                // Only the first selected value is used.
                String value = event.getValues().get(0);
                dat.timezone = value;
                DataManager.USERS.set(user.getId().asString(), dat);
                // The new zone is already set in memory even when saving fails, so the reply says
                // it lasts only until restart.
                if(!DataManager.USERS.writeToFile()) {
                    return event.reply("Your timezone is `" + value + "` until the bot restarts; it could not be saved").withEphemeral(true);
                }
                return event.reply("Your timezeone has been updated to `" + value + "`").withEphemeral(true);
            } else {
                return Mono.empty();
            }
        }).subscribe();
    }

    @Override
    protected void registerCommands(CommandDispatcher<CommandContext> dispatcher) {
        dispatcher.register(CommandHelper.literal("tz")
                .then(CommandHelper.literal("set").executes(context -> {
                    User user = context.getSource().getEvent().getMessage().getAuthor().orElse(null);
                    if(user != null) {
                        List<SelectMenu.Option> options = new ArrayList<>();
                        // Each option shows a label and carries an IANA zone ID, which ZoneId.of
                        // parses later when times are converted.
                        options.add(SelectMenu.Option.of("US/Pacific", "America/Los_Angeles"));
                        options.add(SelectMenu.Option.of("US/Central", "America/Chicago"));
                        options.add(SelectMenu.Option.of("US/Eastern", "America/Detroit"));
                        options.add(SelectMenu.Option.of("UK/Everywhere", "Europe/London"));
                        options.add(SelectMenu.Option.of("EU/Stockholm", "Europe/Stockholm"));

                        SelectMenu select = SelectMenu.of(SET_TIMEZONE_DROPDOWN_ID, options);

                        context.getSource().getEvent().getMessage().getChannel().block().createMessage(MessageCreateSpec.builder()
                                .content("Select your timezone:")
                                .addComponent(ActionRow.of(select))
                                .build()).subscribe();

                        // Returns 0 after sending the menu, and 1 when the message has no author.
                        return 0;
                    }

                    return 1;
                }))
        );
    }
}
