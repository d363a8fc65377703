/*
 * Registers a Firebase messaging service that keeps all inherited default behavior.
 */
package services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CloudMessage extends FirebaseMessagingService {}
