/*
 * Stand-in (stubs/) for the sign-in service, which can't be had here: a sign-in with e-mail and
 * password completes successfully with that e-mail as the current user, for the process.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = FirebaseUser(email)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val shared = FirebaseAuth()

        @JvmStatic
        fun getInstance() = shared
    }
}

class FirebaseUser internal constructor(val email: String?)

class AuthResult internal constructor(val user: FirebaseUser)
