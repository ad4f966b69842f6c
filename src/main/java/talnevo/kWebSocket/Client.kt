package talnevo.kWebSocket

import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame

/**
 * One connection. "data" holds whatever state the listeners keep for it.
 */
class Client(val url: String, private val conn: WebSocket) {
    val data: MutableMap<String, Any> = mutableMapOf()

    fun send(m: Message) {
        // A connection that is closing is skipped until its listener unbinds it
        if(!conn.isOpen) return
        // The close code is always NORMAL; only the reason changes with the token's text.
        if(m.isClose) conn.close(CloseFrame.NORMAL, m.text) else conn.send(m.text)
    }
}
