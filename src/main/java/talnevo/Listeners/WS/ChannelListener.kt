package talnevo.Listeners.WS

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

import talnevo.Collections.ChannelUpdate
import talnevo.Collections.RoomUpdate
import talnevo.Collections.UserUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.sendJSON
import talnevo.Utils.json
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.Message.Builder.buildCloseToken

class ChannelListener(val idChan : Int) : Listener() {
    /**
     * Serves the WebSocket clients of one channel, idChan: a client is held as pending until its
     * first message carries a token for a user who belongs to that channel, and only then is it
     * bound and its room and message requests handled.
     */
    override fun filter(c: Client): Boolean {
        // The regex takes the first "/channel/" followed by digits anywhere in the URL, so
        // "/channel/42/x" matches channel 42; the group can be empty, as with "/channel/", and
        // then toInt throws.
        val s = Regex("/channel/([0-9]*)").find(c.url)?.groupValues?.get(1) ?: return false

        // A toInt failure, from an empty group or a number past Int range, turns into false
        // instead of an exception.
        return try {
            s.toInt() == idChan
        }
        catch (e : Exception) {
            false
        }
    }

    /**
     * A client that closes before authenticating has no "userId" and was never bound: nothing else to undo.
     */
    override fun processClosed(e: Event) {
        // This runs first, so a client that closes while still pending is dropped from the pending
        // list even when the early returns below fire.
        notLoggedClients.remove(e.client)
        EntityManagerFactory.create().use { em ->
            val user = em.find(User::class.java, e.client.data["userId"] as Int? ?: return)
            val chan = em.find(Channel::class.java, idChan) ?: return

            // The channel's connected set is updated before the client is unbound and before the
            // others are told.
            em.withTransaction { chan.connectedUsers.remove(user); }
            super.unbindClient(e.client)

            // The room value is the same one generateJSON uses as its default, and every list is
            // empty, so this broadcast carries no payload of its own.
            val s = generateJSON(room = RoomUpdate(-1)).toString()
            super.broadcast(buildTextMessage(s))
        }
    }

    override fun processConnection(c: Client) {
        // processEvent treats both null and false as not authenticated.
        c.data["isLogged"] = false
        notLoggedClients.add(c)
    }

    override fun processEvent(e: Event) {
        val json = e.message.jsonFromMessage()

        EntityManagerFactory.create().use { em ->

            // Authenticate client
            if(e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {
                if(!json.has("token")) {
                    e.client.sendJSON(json(1, "You must log in before using the service, login token not found"))
                    return
                }

                val token = json.getString("token")

                val user = AuthenticationService.checkToken(token)

                if(user == null) {
                    e.client.sendJSON(json(2, "Unknown token"))
                    return
                }

                // Check if user is allowed to access the current channel
                user.channels.forEach {
                    if(it.id == idChan) {
                        super.bindClient(e.client)
                        notLoggedClients.remove(e.client)
                        // Channel and user are fetched again through em, so both sides of the
                        // added relation belong to this entity manager's transaction.
                        em.withTransaction { find(Channel::class.java, idChan).connectedUsers.add(find(User::class.java, user.id)) }

                        e.client.data["isLogged"] = true
                        e.client.data["userId"] = user.id

                        e.client.sendJSON(json(0, "Authentication success"))
                        return
                    }
                }

                // Only reached when none of the user's channels has id idChan.
                if(e.client.data["isLogged"] == false) {
                    e.client.sendJSON(json(3, "You are not allowed in this channel"))
                    return
                }
            }

            // Check that the room belongs to this channel
            if(json.has("rid")) {
                val chan = em.find(Channel::class.java, idChan)

                var found = false
                chan.rooms.forEach {
                    if(it.id == json.getInt("rid")) {
                        found = true
                    }
                }

                if(!found) {
                    e.client.sendJSON(json(5, "The room id ${json.getInt("rid")} is not in this channel"))
                    return
                }
            }

            // Join another room
            if(json.has("rid") && !json.has("message")) {
                val chan = em.find(Channel::class.java, idChan)
                var user = em.find(User::class.java, e.client.data["userId"] as Int)


                // Errors while leaving the previous rooms are ignored
                try {
                    em.withTransaction {
                        // Remove user from previous rooms
                        chan.rooms.forEach { room ->
                            room.connectedusers.toList().forEach {
                                if(it.id == user.id) {
                                    it.room.remove(room)
                                    room.connectedusers.remove(it)
                                    persist(it)
                                    persist(room)
                                    // From here on, user is the instance taken from the room's
                                    // list.
                                    user = it
                                }
                            }
                        }
                    }
                }
                catch (e : Exception) { }

                // Associate user to the new room
                val room = em.find(Room::class.java, json.getInt("rid"))
                // Both sides of the relation are changed in memory, then persisted together in one
                // transaction.
                room.connectedusers.add(user)
                user.room.add(room)
                em.withTransaction { persist(room); persist(user) }

                // The current room id is remembered in the client's data.
                e.client.data["rid"] = json.getInt("rid")

                val s = generateJSON(room = RoomUpdate(room.id)).toString()

                super.broadcast(buildTextMessage(s))
            }
            // Create a message
            else if (json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid")) {
                val user = em.find(User::class.java, e.client.data["userId"] as Int)
                val room = em.find(Room::class.java, json.getInt("rid"))

                val message = Message(json.getString("message"), room, user)

                // Bi directional store
                room.messages.add(message)
                user.messages.add(message)
                // Posting also adds the author to the room's connected set, even without a prior
                // join request.
                user.room.add(room)
                room.connectedusers.add(user)

                em.withTransaction { persist(message); persist(user); persist(room) }

                // Build the room update
                val rupd = RoomUpdate(room.id)
                // The update carries only the new message, not the room's full history.
                rupd.messages.add(message)

                // Build the event
                val s = generateJSON(room = rupd).toString()
                super.broadcast(buildTextMessage(s))
            }
            // Edit a message
            else if (json.has("rid") && json.has("message") && json.has("mid")) {
                val message = em.find(Message::class.java, json.getInt("mid"))
                val user = em.find(User::class.java, e.client.data["userId"] as Int)
                val room = em.find(Room::class.java, json.getInt("rid"))

                // Only the author may edit a message, and only within its own room
                if(message == null || user == null || room == null
                        || !user.messages.contains(message) || !room.messages.contains(message)) {
                    e.client.sendJSON(json(6, "You are not allowed to edit this message"))
                    return
                }

                // Only the content changes; the room and the author stay the same.
                message.content = json.getString("message")

                em.withTransaction { persist(message) }

                // The rid from the request is used directly, since the check above proved that the
                // message belongs to that room.
                val rupd = RoomUpdate(json.getInt("rid"))
                rupd.messages.add(message)

                // Build the event
                val s = generateJSON(room = rupd).toString()
                super.broadcast(buildTextMessage(s))
            }
            else {
                // For example, "message" and "rid" without "mid" end here with code 4.
                e.client.sendJSON(json(4, "Unsupported operation"))
            }
        }
    }

    fun dispatchNewChannel(chan : Channel, user : User) {
        super.boundClients.forEach {
            // Bound clients always have "userId" set, because it is stored when the client is
            // bound.
            if(it.data["userId"] as Int == user.id) {
                it.sendJSON(generateJSON(addChannel = listOf(chan)))
                // The non-local return stops after the first bound client of that user, so any
                // other connection of the same user receives nothing.
                return
            }
        }
    }

    /**
     * This works like dispatchNewChannel: only the first matching client gets the "deleteChannel"
     * id.
     */
    fun dispatchDeleteChannel(chan : Channel, user : User) {
        super.boundClients.forEach {
            if(it.data["userId"] as Int == user.id) {
                it.sendJSON(generateJSON(removeChannel = listOf(chan)))
                return
            }
        }
    }

    fun dispatchUpdateChannel(chan : Channel) {
        val s = generateJSON(updateChannel = listOf(chan)).toString()
        super.broadcast(buildTextMessage(s))
    }

    /**
     * This sends a room update with an empty message list, which works like the update sent on a
     * room join.
     */
    fun dispatchUpdateRoom(rid : Int) {
        val s = generateJSON(room = RoomUpdate(rid)).toString()
        super.broadcast(buildTextMessage(s))
    }

    fun dispatchNewUser(user : User) {
        val s = generateJSON(addUser = listOf(user)).toString()
        super.broadcast(buildTextMessage(s))
    }

    fun dispatchRemoveUser(user : User) {
        val s = generateJSON(removeUser = listOf(user)).toString()
        super.broadcast(buildTextMessage(s))
    }

    fun dispatchUpdateUser(user : User) {
        val s = generateJSON(updateUser = listOf(user)).toString()
        super.broadcast(buildTextMessage(s))
    }

    /**
     * All seven keys are always present, and unspecified lists stay empty. For example,
     * dispatchRemoveUser on a user with id 7 yields "deleteUser" [7] with every other list [],
     * while the add and update lists carry full UserUpdate or ChannelUpdate objects.
     */
    private fun generateJSON(   addUser: List<User> = listOf(),
                                removeUser: List<User> = listOf(),
                                updateUser: List<User> = listOf(),
                                addChannel: List<Channel> = listOf(),
                                removeChannel: List<Channel> = listOf(),
                                updateChannel: List<Channel> = listOf(),
                                room: RoomUpdate = RoomUpdate(-1)): JSONObject {
        return json {
                put("addUser", addUser.map {
                    UserUpdate(it)
                })

                put("deleteUser", removeUser.map {
                    it.id
                })

                put("updateUser", updateUser.map {
                    UserUpdate(it)
                })

                put("addChannel", addChannel.map {
                    ChannelUpdate(it)
                })

                put("deleteChannel", removeChannel.map {
                    it.id
                })

                put("updateChannel", updateChannel.map {
                    ChannelUpdate(it)
                })


                put("room", room)
        }
    }

    fun closeChannel() {
        // This sends a close token with the reason "Channel deleted" through broadcast.
        super.broadcast(buildCloseToken("Channel deleted"))
    }

    /**
     * This list holds clients that are connected but not yet authenticated. It is a
     * CopyOnWriteArrayList, so iteration works on a snapshot while other calls add or remove
     * entries.
     */
    private val notLoggedClients: MutableList<Client> = CopyOnWriteArrayList()
}
