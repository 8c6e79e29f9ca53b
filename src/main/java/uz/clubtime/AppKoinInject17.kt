/*
 * Yields Koin parameters on demand: each call reads the lambda now held in the State, or returns
 * empty parameters when it is null.
 */
package uz.clubtime

import androidx.compose.runtime.State
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder

internal class AppKoinInject17(private val currentParameters: State<(() -> ParametersHolder)?>) : () -> ParametersHolder
{
    override fun invoke(): ParametersHolder = currentParameters.value?.invoke() ?: emptyParametersHolder()
}
