/*
 * Base class for handlers that own a group of connections. The server asks filter whether to take
 * a connection, then routes its opening, its messages and its close to this handler. broadcast
 * sends a message to every bound client, across threads.
 */
package talnevo.kWebSocket.Listeners

import java.util.concurrent.CopyOnWriteArrayList

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message

abstract class Listener {
    // Connections are handled on several threads at once
    val boundClients: MutableList<Client> = CopyOnWriteArrayList()

    abstract fun filter(c: Client): Boolean

    abstract fun processConnection(c: Client)

    abstract fun processEvent(e: Event)

    abstract fun processClosed(e: Event)

    fun bindClient(c: Client) {
        boundClients.add(c)
    }

    fun unbindClient(c: Client) {
        boundClients.remove(c)
    }

    fun broadcast(m: Message) {
        boundClients.forEach { it.send(m) }
    }
}
