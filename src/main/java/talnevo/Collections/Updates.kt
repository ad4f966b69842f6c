/*
 * Builds plain snapshots of users, channels and rooms for outgoing events. A RoomUpdate writes its
 * own JSON: its id, then each collected message with that message's id, its content and the
 * sender's user id.
 */
package talnevo.Collections

import org.json.JSONString

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.User
import talnevo.Utils.json

// Snapshots sent in events. org.json turns UserUpdate and ChannelUpdate into JSON through their getters.

class UserUpdate(user: User) {
    val id = user.id
    val name = user.name
}

class ChannelUpdate(channel: Channel) {
    val id = channel.id
    val name = channel.name
    val rooms = channel.rooms.map { mapOf("id" to it.id, "name" to it.name) }
}

class RoomUpdate(val id: Int) : JSONString {
    /**
     * Starts empty, and toJSONString writes whatever messages have been added by the time it runs.
     */
    val messages: MutableList<Message> = mutableListOf()

    override fun toJSONString() = json {
        put("id", id)
        put("messages", messages.map { json { put("id", it.id); put("content", it.content); put("user", it.user.id) } })
    }.toString()
}
