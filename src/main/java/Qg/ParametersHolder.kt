package Qg

import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder

fun emptyParameters(): ParametersHolder {
    return ParametersHolder()
}

fun parametersOf(vararg parameters: Any?): ParametersHolder {
    // Zero to five values are allowed; a sixth throws before any ParametersHolder is built.
    if (parameters.size > 5) {
        throw DefinitionParameterException("Can't build DefinitionParameters for more than 5 arguments")
    }
    return ParametersHolder(parameters.toMutableList())
}
