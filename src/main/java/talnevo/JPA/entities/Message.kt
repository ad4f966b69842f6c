/*
 * JPA entity for one posted message, tied to its room and author.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Message(var content: String, @ManyToOne var room: Room, @ManyToOne var user: User) {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0
}
