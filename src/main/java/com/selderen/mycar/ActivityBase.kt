/*
 * Gives each activity that extends it a FirebaseAuth instance and a database repository, both
 * fetched when the activity object is created.
 */
package com.selderen.mycar

import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.selderen.mycar.repository.FirebaseDatabaseRepository

open class ActivityBase : AppCompatActivity() {
    protected var firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()

    var databaseRepository: FirebaseDatabaseRepository = FirebaseDatabaseRepository.getInstance()
        protected set
}
