/*
 * Stand-in for com.google.firebase.database.DatabaseError, written for this project's build. The
 * callers only receive it in onCancelled; the in-process database never cancels a read, so none
 * is ever made.
 */
package com.google.firebase.database;

/**
 * Unlike Firebase's DatabaseError, this has no getCode, getMessage or toException.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
