/*
 * JPA entity for a channel. Its rooms are mapped from the Room side, and its connected users are
 * kept in the join table "connected".
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Channel {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    var name: String = ""

    @OneToMany(mappedBy = "channel")
    var rooms: MutableSet<Room> = mutableSetOf()

    @ManyToMany
    @JoinTable(name = "connected")
    var connectedUsers: MutableSet<User> = mutableSetOf()
}
