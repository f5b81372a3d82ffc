package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The rating questions a route's riders can answer, with the options of each. */
data class GarlaDexQuestion(val questions: List<GarlaDexQuestionData>?) {

    @Parcelize
    data class GarlaDexQuestionData(
        val questionId: Int?,
        val title: String?,
        val options: List<Option>?,
    ) : Parcelable {

        @Parcelize
        data class Option(
            val ratingValue: Int?,
            val title: String?,
            val alias: String?,
            val image: String?,
        ) : Parcelable
    }
}
