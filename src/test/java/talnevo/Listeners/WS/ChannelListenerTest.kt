/*
 * Runs a ChannelListener for channel 1 behind a real server on a free port and drives it with JDK
 * WebSocket peers. The database is filled once for the whole class, so rows written by one test
 * stay visible to the next. Each test gets a fresh server and listener. Peers queue every text
 * frame and close reason in arrival order. The tests check reply codes, pushed room and channel
 * events, database state and leftover EntityManagers.
 */
package talnevo.Listeners.WS

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

import talnevo.JPA.entities.*
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server

// A new in-memory database numbers from 1: channel 1 holds rooms 1 and 2 and members a and b,
// channel 2 holds room 3 and member c
class ChannelListenerTest {
    /**
     * Each Peer opens its own connection at construction and blocks until the handshake finishes;
     * it is also the socket's listener, so incoming frames land in got.
     */
    class Peer(port: Int, path: String = "/channel/1") : WebSocket.Listener {
        val got = LinkedBlockingQueue<String>()
        val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI("ws://127.0.0.1:$port$path"), this).join()

        override fun onText(w: WebSocket, d: CharSequence, last: Boolean): CompletionStage<*>? {
            // Asks for the next frame; without request(1) the JDK client delivers no further
            // messages.
            got.add(d.toString()); w.request(1); return null
        }

        override fun onClose(w: WebSocket, code: Int, reason: String): CompletionStage<*>? {
            // Close reasons share the queue with text frames, so a test can assert a close in
            // order with events.
            got.add("closed $reason"); return null
        }

        /**
         * Waits up to five seconds; on a timeout poll gives null, which the non-null return type
         * turns into an exception instead of a hang.
         */
        fun next(): String = got.poll(5, TimeUnit.SECONDS)
        fun event() = JSONObject(next())
        /**
         * Returns whatever frame arrives next, which is the reply only when nothing else is queued
         * ahead of it.
         */
        fun ask(s: String): JSONObject { ws.sendText(s, true).join(); return event() }
        fun code(s: String) = ask(s).getInt("code")
    }

    companion object {
        @JvmStatic @BeforeAll
        fun fill() = EntityManagerFactory.create().withTransaction {
            val chans = List(2) { Channel().apply { name = "c$it" } }
            chans.forEach { persist(it) }
            // Each token equals the user's name below, so logging in as a sends the token a.
            listOf(0, 0, 1).forEach { c -> persist(Room().apply { name = "r$c"; channel = chans[c] }) }
            listOf("a" to 0, "b" to 0, "c" to 1).forEach { (t, c) ->
                persist(User().apply { name = t; token = t; channels.add(chans[c]) })
            }
        }
    }

    val listener = ChannelListener(1)
    /**
     * Port 0 lets the system pick a free port.
     */
    val server = Server(0)

    @BeforeEach
    fun start() {
        server.addListener(listener)
        server.start()
        // start runs the server on its own thread and the port reads 0 until it binds, so the test
        // waits for it.
        while(server.port <= 0) Thread.sleep(10)
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Fails the test at once unless the login reply carries code 0.
     */
    fun login(token: String) = Peer(server.port).also { assertEquals(0, it.code("""{"token":"$token"}""")) }

    fun <T> read(block: jakarta.persistence.EntityManager.() -> T) = EntityManagerFactory.create().use(block)

    fun roomOf(e: JSONObject) = e.getJSONObject("room")

    /**
     * The read itself holds one open session each time this runs, so two calls stay comparable.
     */
    fun openEntityManagers() = read {
        entityManagerFactory.unwrap(org.hibernate.SessionFactory::class.java).statistics.run { sessionOpenCount - sessionCloseCount }
    }

    @Test
    fun connecting() {
        // A path for another channel and a path without an id both find no accepting listener, so
        // the server closes them with its reason.
        assertEquals("closed No channel here", Peer(server.port, "/channel/2").next())
        assertEquals("closed No channel here", Peer(server.port, "/channel/").next())
        login("a")
    }

    @Test
    fun restarting() {
        val port = server.port
        // A peer that never answers the close keeps the old connection on the port
        java.net.Socket("127.0.0.1", port).use {
            Thread.sleep(200)
            server.stop()
            // Same port and listener; this bind relies on the server's address reuse while the old
            // connection lingers.
            val again = Server(port).apply { addListener(listener); start() }
            // start returns before binding, so the pause gives the new server time to listen.
            Thread.sleep(500)
            assertEquals(0, Peer(port).code("""{"token":"a"}"""))
            again.stop()
        }
    }

    @Test
    fun loggingIn() {
        val p = Peer(server.port)
        // The refusals go no token (1), an unknown token (2), then user c, who is only a member of
        // channel 2 (3).
        assertEquals(1, p.code("{}"))
        assertEquals(2, p.code("""{"token":"x"}"""))
        assertEquals(3, p.code("""{"token":"c"}"""))
        assertEquals(0, p.code("""{"token":"a"}"""))
        // A successful login records a among the channel's connected users.
        assertTrue("a" in read { find(Channel::class.java, 1).connectedUsers.map { it.name } })
        assertEquals(4, p.code("""{"mid":1}"""))
    }

    @Test
    fun joiningRoom() {
        val a = login("a")
        val b = login("b")
        b.ask("""{"rid":2,"message":"b here","mid":null}""")
        // Drains the event a gets from b's post, so the loop's asks read fresh frames.
        a.next()
        // Each time a is in rooms 1 and 2 with b in room 2, and joins room 1
        repeat(10) {
            a.ask("""{"rid":2,"message":"a here","mid":null}""")
            assertEquals(1, roomOf(a.ask("""{"rid":1}""")).getInt("id"))
            b.next()
            // b first receives a's post in room 2, then the event for room 1.
            assertEquals(1, roomOf(b.event()).getInt("id"))
        }
        // After ten rounds a is linked only to room 1, so joining a room does not pile up links.
        assertEquals(listOf(1), read { find(User::class.java, 1).room.map { it.id } })
        // Room 3 belongs to channel 2, so it is refused with 5.
        assertEquals(5, a.code("""{"rid":3}"""))
    }

    @Test
    fun postingAndEditing() {
        val a = login("a")
        val b = login("b")
        a.ask("""{"rid":1,"message":"hello","mid":null}""")
        val m = roomOf(b.event()).getJSONArray("messages").getJSONObject(0)
        assertEquals("hello", m.getString("content"))
        // The sender id is a's, which is 1.
        assertEquals(1, m.getInt("user"))
        val mid = m.getInt("id")

        // Both attempts get 6: b is not the author, and a names room 2 while the message is in
        // room 1.
        assertEquals(6, b.code("""{"rid":1,"message":"x","mid":$mid}"""))
        assertEquals(6, a.code("""{"rid":2,"message":"x","mid":$mid}"""))
        a.ask("""{"rid":1,"message":"edited","mid":$mid}""")
        assertEquals("edited", roomOf(b.event()).getJSONArray("messages").getJSONObject(0).getString("content"))
    }

    @Test
    fun leaving() {
        // Taken before any connection, so sessions left open by this test show up as a difference.
        val open = openEntityManagers()
        val a = login("a")
        // This peer closes without ever logging in.
        Peer(server.port).ws.sendClose(WebSocket.NORMAL_CLOSURE, "")
        val b = login("b")
        b.ws.sendClose(WebSocket.NORMAL_CLOSURE, "")
        // After b closes, a receives an event whose room id is -1.
        assertEquals(-1, roomOf(a.event()).getInt("id"))
        assertFalse("b" in read { find(Channel::class.java, 1).connectedUsers.map { it.name } })
        // Every EntityManager the listener opened is closed again
        repeat(50) { if(openEntityManagers() != open) Thread.sleep(20) }
        assertEquals(open, openEntityManagers())
    }

    @Test
    fun dispatching() {
        val a = login("a")
        val b = login("b")
        // Runs inside read so both entities stay attached while the listener reads them.
        read { listener.dispatchNewChannel(find(Channel::class.java, 2), find(User::class.java, 1)) }
        listener.dispatchUpdateRoom(3)
        val added = a.event().getJSONArray("addChannel").getJSONObject(0)
        // The added channel lists room 3, its only room.
        assertEquals(3, added.getJSONArray("rooms").getJSONObject(0).getInt("id"))
        // b gets only the room update
        assertEquals(3, roomOf(b.event()).getInt("id"))
    }

    @Test
    fun closingChannel() {
        val a = login("a")
        listener.closeChannel()
        // closeChannel ends a's connection with the reason "Channel deleted".
        assertEquals("closed Channel deleted", a.next())
    }
}
