package de.elrorix.appstore

/** Whether an app release carries a valid signature under one of the verifier's keys. */
fun interface ReleaseVerifier {
    /**
     * Being a fun interface, any lambda over CatalogApp can serve as a verifier.
     */
    fun accepts(app: CatalogApp): Boolean
}
