package app.bus.contract

interface Tagged {
    val tag: String
}
