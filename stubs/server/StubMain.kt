// Stand-in for the app's backend, for tests and the start command: starts the stub server alone
// and blocks until killed (see StubServer.start for the system properties it reads).
package hanakori.stub

fun main() {
    StubServer.start()
    println("Stub backend on https://127.0.0.1:${System.getProperty("hanakori.stub.port", "443")} for ${StubServer.BASE_URL}")
    Thread.currentThread().join()
}
