/*
 * Stores an optional channel name that Channel compares with each message's subscription; the
 * no-argument constructor leaves it null, which matches every message.
 */
package messaging.client.channel;

import messaging.MessageListener;

public abstract class ChannelListener implements MessageListener {
    private final String channelName;

    public ChannelListener() {
        this(null);
    }

    public String getChannel() {
        return this.channelName;
    }

    public ChannelListener(String channelName) {
        this.channelName = channelName;
    }
}
