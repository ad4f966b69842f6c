package talnevo.kWebSocket

import org.java_websocket.WebSocket

/**
 * One connection. "data" holds whatever state the listeners keep for it.
 */
class Client(val url: String, private val conn: WebSocket) {
    val data: MutableMap<String, Any> = mutableMapOf()

    fun send(m: Message) {
        // A connection that is closing is skipped until its listener unbinds it
        if(!conn.isOpen) return
        if(m.isClose) conn.close(1000, m.text) else conn.send(m.text)
    }
}
