package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    /**
     * The user holding this token, or null. Its channels are fetched with it, so they can be read
     * once the EntityManager is closed.
     */
    fun checkToken(token: String): User? = EntityManagerFactory.create().use {
        // The fetch join repeats the user once per channel; firstOrNull keeps one, and all copies
        // are the same instance.
        it.createQuery("select u from User u left join fetch u.channels where u.token = :token", User::class.java)
                .setParameter("token", token).resultList.firstOrNull()
    }
}
