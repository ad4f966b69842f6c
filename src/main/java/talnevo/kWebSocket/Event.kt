/*
 * Pairs a received message or close token with the connection it came from.
 */
package talnevo.kWebSocket

class Event(val client: Client, val message: Message)
