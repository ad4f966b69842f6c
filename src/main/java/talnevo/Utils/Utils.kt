/*
 * Small helpers for building JSON replies, sending them to a client, parsing an incoming message
 * and running work inside a transaction.
 */
package talnevo.Utils

import jakarta.persistence.EntityManager
import org.json.JSONObject

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * Runs block with a new JSONObject as its receiver, so callers write put calls directly and get
 * the filled object back.
 */
fun json(block: JSONObject.() -> Unit) = JSONObject().apply(block)

// A reply to the client that sent a request
fun json(code: Int, message: String) = json { put("code", code); put("message", message) }

fun Client.sendJSON(json: JSONObject) = send(buildTextMessage(json.toString()))

fun Message.jsonFromMessage() = JSONObject(text)

fun EntityManager.withTransaction(block: EntityManager.() -> Unit) {
    transaction.begin()
    block()
    transaction.commit()
}
