package com.jalnovex.heineken.fragments

import com.jalnovex.heineken.R
import com.jalnovex.heineken.enums.GenericResponse
import com.jalnovex.heineken.ui.CustomAlertDialog
import kotlinx.coroutines.CoroutineScope

internal class ImageWithVideosFragmentOnCreateViewOnGlobalLayoutClosure1x1x1x2(
    private val fragment: ImageWithVideosFragment,
    private val preloadArchiveResult: GenericResponse
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        CustomAlertDialog.showOkCancelAlert(
            fragment.requireContext(),
            fragment.getString(R.string.atencion),
            if (preloadArchiveResult == GenericResponse.NETWORK_NOT_AVAILABLE) fragment.getString(
                R.string.error_resource_internet_conection
            )
            else {
                fragment.getString(R.string.informacion_de_detalle_no_disponible)
            },
            false,
            false,
            { fragment.parentFragmentManager.popBackStack() }
        )
    }
}
