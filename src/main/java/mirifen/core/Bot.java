/*
 * Serves as the base for Discord bots: it logs in on construction and routes messages that start
 * with ? to a Brigadier command tree. Subclasses fill the tree in registerCommands and may react
 * to disconnects in onDisconnect. register is meant to be called after construction to attach the
 * message listener, the commands and the disconnect hook.
 */
package mirifen.core;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import discord4j.core.DiscordClientBuilder;
import discord4j.core.GatewayDiscordClient;
import discord4j.core.event.domain.message.MessageCreateEvent;
import discord4j.core.object.entity.User;
import discord4j.core.object.entity.channel.MessageChannel;
import discord4j.rest.request.RouterOptions;

import reactor.core.publisher.Mono;

public abstract class Bot {
    private final String token;
    private final CommandDispatcher<CommandContext> commandDispatcher = new CommandDispatcher<>();

    protected final GatewayDiscordClient client;
    public Bot(String token) {
        this.token = token;

        // The discord.api.url setting, when given, replaces Discord's REST address, e.g. with a local server.
        String apiUrl = System.getProperty("discord.api.url");
        // login().block() waits for the gateway connection, so the constructor returns only with a
        // logged-in client or throws.
        this.client = DiscordClientBuilder.create(this.token)
                .setExtraOptions(o -> apiUrl == null ? o : new RouterOptions(o.getAuthorizationScheme(), o.getToken(),
                        o.getReactorResources(), o.getExchangeStrategies(), o.getResponseTransformers(),
                        o.getGlobalRateLimiter(), o.getRequestQueueFactory(), apiUrl))
                .build()
                .login()
                .block();
    }

    protected void onDisconnect() {

    }

    /**
     * Both overloads block until the message is sent, which stalls the calling event thread
     * meanwhile.
     */
    protected static void sendMessage(Mono<MessageChannel> channel, String message) {
        channel.block().createMessage(message).block();
    }
    protected static void sendMessage(MessageChannel channel, String message) {
        channel.createMessage(message).block();
    }

    public void register() {
        client.getEventDispatcher().on(MessageCreateEvent.class)
                .subscribe(event -> {
                    String content = event.getMessage().getContent();
                    User user = event.getMessage().getAuthor().orElse(null);

                    if (user != null && !user.isBot()) {
                        if (content.startsWith("?")) {
                            // The prefix is stripped so that ?tz set parses as tz set.
                            String commandContents = content.substring(1);
                            CommandContext context = new CommandContext(event);
                            ParseResults<CommandContext> parseResults = commandDispatcher.parse(commandContents, context);
                            try {
                                commandDispatcher.execute(parseResults);
                            } catch (CommandSyntaxException e) {
                                // Unknown or malformed commands are reported back to the channel
                                // they came from.
                                sendMessage(event.getMessage().getChannel(), "Command Syntax Exception! " + e.getMessage());
                            }
                        }
                    }
                });

        // Subclass commands are added to the same dispatcher that the listener parses with.
        registerCommands(commandDispatcher);

        // Routes gateway disconnection to the overridable onDisconnect hook.
        client.onDisconnect().subscribe(e -> { onDisconnect(); });
    }

    protected void registerCommands(CommandDispatcher<CommandContext> dispatcher) {

    }
}
