/*
 * Wraps the message event that triggered a command, so command handlers can reach its author and
 * channel.
 */
package mirifen.core;

import discord4j.core.event.domain.message.MessageCreateEvent;

public class CommandContext {
    private final MessageCreateEvent event;
    public CommandContext(MessageCreateEvent event) {
        this.event = event;
    }

    public MessageCreateEvent getEvent() {
        return event;
    }
}
