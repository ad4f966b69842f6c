package talnevo.kWebSocket

/**
 * A text frame, or a close token: sending a close token closes the connection with its reason.
 */
class Message(val text: String, val isClose: Boolean = false) {
    object Builder {
        fun buildTextMessage(text: String) = Message(text)

        /**
         * The reason is stored as text, which send passes on as the close reason.
         */
        fun buildCloseToken(reason: String) = Message(reason, true)
    }
}
