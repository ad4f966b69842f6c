package talnevo

import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

// Serves every channel of the database on the port given as first argument, 8080 by default
fun main(args: Array<String>) {
    // A first argument that is not a number throws here rather than falling back to 8080.
    val server = Server(args.getOrNull(0)?.toInt() ?: 8080)

    EntityManagerFactory.create().use { em ->
        em.createQuery("select c from Channel c", Channel::class.java).resultList.forEach {
            server.addListener(ChannelListener(it.id))
        }
    }

    server.start()
}
