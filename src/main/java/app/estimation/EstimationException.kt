package app.estimation

/** The server answered that it has no estimate for the request at the moment (status 210). */
class EstimationException : Exception()
