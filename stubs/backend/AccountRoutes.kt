package stub.backend

/** Accounts: to come. */
fun StubBackend.accountRoutes() {
}
