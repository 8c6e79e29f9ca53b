package uz.clubtime

import androidx.compose.runtime.State
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder

// Yields the current injection parameters, or empty ones when none are set.
class ParametersHolderProvider12(
    private val currentParametersState: State<(() -> ParametersHolder)?>,
) : () -> ParametersHolder {

    /**
     * Reads the state on every call, so the holder comes from the lambda current at that moment.
     */
    override fun invoke(): ParametersHolder =
        currentParametersState.value?.invoke() ?: emptyParametersHolder()
}
