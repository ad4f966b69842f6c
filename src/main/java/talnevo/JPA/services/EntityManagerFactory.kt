package talnevo.JPA.services

import jakarta.persistence.EntityManager
import jakarta.persistence.Persistence

/**
 * The factory is built once, on the first create call, and shared afterwards.
 */
object EntityManagerFactory {
    // System properties override the persistence unit, e.g. -Djakarta.persistence.jdbc.url=...
    private val factory by lazy { Persistence.createEntityManagerFactory("talnevo", System.getProperties()) }

    fun create(): EntityManager = factory.createEntityManager()
}
