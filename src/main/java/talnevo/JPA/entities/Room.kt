/*
 * JPA entity for a room inside one channel, holding the users connected to it and the messages
 * posted there.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Room {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    var name: String = ""

    @ManyToOne
    lateinit var channel: Channel

    @ManyToMany
    var connectedusers: MutableSet<User> = mutableSetOf()

    @OneToMany(mappedBy = "room")
    var messages: MutableSet<Message> = mutableSetOf()
}
