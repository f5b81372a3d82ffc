package Qg

import org.koin.core.error.DefinitionParameterException as c_2
import org.koin.core.parameter.ParametersHolder as a_2

fun emptyParameters(): a_2 {
    return a_2()
}

fun parametersOf(vararg parameters: Any?): a_2 {
    // Zero to five values are allowed; a sixth throws before any a_2 is built.
    if (parameters.size > 5) {
        throw c_2("Can't build DefinitionParameters for more than 5 arguments")
    }
    return a_2(parameters.toMutableList())
}
