/*
 * Stand-in for com.google.firebase.database.ValueEventListener, written for this project's build.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
