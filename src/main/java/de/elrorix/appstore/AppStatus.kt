package de.elrorix.appstore

/**
 * Relation of installed versionCode to the catalog's versionCode.
 */
enum class AppStatus { NOT_INSTALLED, UPDATE_AVAILABLE, UP_TO_DATE, NEWER_INSTALLED }
