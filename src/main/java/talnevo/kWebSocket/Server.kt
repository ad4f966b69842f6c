/*
 * Routes each WebSocket connection to one listener for its whole life. On open, the first
 * accepting listener is stored with a new Client as the connection's attachment. Each later
 * message, and the close, reads that pair back and hands the listener an Event. The choice is made
 * once, so a listener added later only sees connections opened after it.
 */
package talnevo.kWebSocket

import java.net.InetSocketAddress

import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * Hands each connection to the first listener whose filter accepts it, and closes it where none does.
 */
class Server(port: Int) : WebSocketServer(InetSocketAddress(port)) {
    private val listeners: MutableList<Listener> = mutableListOf()

    init {
        // Lets a restart bind while closed connections still hold the port
        isReuseAddr = true
    }

    fun addListener(l: Listener) {
        listeners.add(l)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val client = Client(handshake.resourceDescriptor, conn)
        // The order of addListener calls decides which listener wins when several filters accept.
        val listener = listeners.firstOrNull { it.filter(client) }

        if(listener == null) {
            conn.close(CloseFrame.NORMAL, "No channel here")
            return
        }

        conn.setAttachment(Pair(listener, client))
        listener.processConnection(client)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        // Connections refused at open never got an attachment, so their messages and close are
        // ignored.
        val (listener, client) = conn.getAttachment<Pair<Listener, Client>>() ?: return
        listener.processEvent(Event(client, buildTextMessage(message)))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val (listener, client) = conn.getAttachment<Pair<Listener, Client>>() ?: return
        listener.processClosed(Event(client, buildCloseToken(reason)))
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        ex.printStackTrace()
    }

    override fun onStart() {}
}
