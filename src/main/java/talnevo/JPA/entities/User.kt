package talnevo.JPA.entities

import jakarta.persistence.*

// "user" is a reserved word in H2
@Entity
@Table(name = "users")
class User {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    var name: String = ""

    // Login token
    var token: String = ""

    // The channels this user may enter
    @ManyToMany
    @JoinTable(name = "members")
    var channels: MutableSet<Channel> = mutableSetOf()

    // Inverse of Room.connectedusers: adding a room here alone writes nothing to the database;
    // change the room's set instead.
    @ManyToMany(mappedBy = "connectedusers")
    var room: MutableSet<Room> = mutableSetOf()

    @OneToMany(mappedBy = "user")
    var messages: MutableSet<Message> = mutableSetOf()
}
