/*
 * Tests BayeuxClient against a stub messaging server started from a script. client() passes one
 * ChannelManager both into the Transport and as a listener on the client, so server replies reach
 * channel listeners. The first test follows handshake, connect and delivery until the server ends
 * the session. The second test counts refused handshakes to check the retry and the back-off.
 */
package messaging.client

import app.transport.HttpTransport
import app.transport.Transport
import messaging.CometError
import messaging.CometManager
import messaging.client.channel.CallbackListener
import messaging.client.channel.ChannelListener
import messaging.client.channel.ChannelManager
import messaging.message.BayeuxMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BayeuxClientTest {
    private fun client(url: String): Pair<BayeuxClient, ChannelManager> {
        val channels = ChannelManager()
        val client = BayeuxClient(channels, Transport(HttpTransport(url), channels))
        // Without this listener the channel manager would not hear the client's connection events.
        client.addListener(channels)
        return client to channels
    }

    @Test
    fun handshakesConnectsDeliversSubscribedChannelAndStopsOnReconnectNone() {
        val (client, channels) = client(StubServers.start("messaging_server.py") + "/cometd")
        val received = CopyOnWriteArrayList<String>()
        // Only this channel has a listener, so messages on other channels have nowhere to go.
        channels.getOrCreateChannel("/bus/announcements").addListener(CallbackListener { received.add(it) })
        val clientIds = CopyOnWriteArrayList<String?>()
        val ended = CountDownLatch(1)
        client.addListener(object : ConnectionListener {
            override fun onSuspend() {}
            override fun onResume() {}
            override fun onDisconnect() = ended.countDown()
            override fun onClientIdUpdated(clientId: String?) { clientIds.add(clientId) }
        })

        client.resume()

        // The server ends the session with reconnect "none" after its third connect.
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        // The short pause lets late callbacks land before the lists are read.
        Thread.sleep(200)
        // Only one client id update is expected, with an id starting with "c".
        assertEquals(1, clientIds.size)
        assertTrue(clientIds[0]!!.startsWith("c"))
        // The broadcast on a channel nobody registered is dropped; the registered one arrives once.
        assertEquals(listOf("Route 307 detours"), received.map { JSONObject(it).getString("body") })
        // After the session ends, the client is UNCONNECTED and has no client id.
        assertEquals(BayeuxClient.ClientState.UNCONNECTED, client.state)
        assertNull(client.clientId)
    }

    @Test
    fun refusedHandshakeIsRetriedOnceThenBacksOff() {
        // The outage=1 query asks the stub server to refuse handshakes.
        val (client, channels) = client(StubServers.start("messaging_server.py") + "/cometd?outage=1")
        val failures = CopyOnWriteArrayList<String>()
        // Meta-channel listeners are one-shot, so the counter registers itself again on each reply.
        val counter = object : ChannelListener() {
            override fun onMessage(message: BayeuxMessage) {
                failures.add(message.error)
                channels.getOrCreateChannel("/meta/handshake").addListener(this)
            }
            override fun onFailure(message: BayeuxMessage, failure: CometError) {}
        }
        channels.getOrCreateChannel("/meta/handshake").addListener(counter)

        client.resume()
        // The wait must stay under the back-off, or a third failure would be counted.
        Thread.sleep(3000)

        // First attempt at once, the retry after 150 ms, the third only after the 10 s back-off.
        assertEquals(listOf("503::server busy", "503::server busy"), failures.toList())
        assertEquals(BayeuxClient.ClientState.UNCONNECTED, client.state)
        // The client is disconnected so it does not keep retrying after the test.
        client.disconnect()
    }
}
