/*
 * Exception with a fixed German message for an invalid or blocked login.
 */
package de.elrorix.appstore

class AuthenticationException : Exception("Zugang ungültig oder gesperrt.")
