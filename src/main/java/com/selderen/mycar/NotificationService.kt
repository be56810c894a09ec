/*
 * Declares a Firebase messaging service subclass that adds no behavior.
 */
package com.selderen.mycar

import com.google.firebase.messaging.FirebaseMessagingService

class NotificationService : FirebaseMessagingService()
