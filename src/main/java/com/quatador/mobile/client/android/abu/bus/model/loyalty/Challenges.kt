/*
 * Models loyalty challenges that Gson reads from JSON, with levels, reward badges and icons nested
 * inside each challenge. Each reward badge parses its description text as JSON again on every
 * getter call. When that text is null, malformed or lacks the expected entry, the getter returns
 * an empty string or list instead of throwing.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class Challenges(val challenges: List<Challenge>?) {

    data class Challenge(val currentExecutionTimes: Int?,
                         val maxExecutionTimes: Int?,
                         val defaultChallengeLevelId: String?,
                         val state: STATE?,
                         val name: String?,
                         val tag: String?,
                         val challengeLevels: List<ChallengeLevel>?,
                         val degree: Int?) {

        data class ChallengeLevel(val degree: Int?,
                                  val rewardBadges: List<RewardBadge>?
        ) {

            // description holds a JSON object with "shortDesc", "desc" and "greetings" entries
            data class RewardBadge(val description: String?,
                                   val name: String?,
                                   val icons: List<Icon>,
                                   val id: Int) {

                /**
                 * Returns the first element of the shortDesc array. A null description becomes an
                 * empty string, which JSONObject rejects. That case, a missing array, an empty
                 * array or a non-string element all give an empty string.
                 */
                fun getShortDescription1() : String {
                    return try {
                        JSONObject(description ?: "").getJSONArray("shortDesc")[0] as String
                    } catch (ignore: Exception) { "" }
                }

                /**
                 * Works like getShortDescription1 but reads index 1, so a shortDesc array with
                 * only one element gives an empty string.
                 */
                fun getShortDescription2() : String {
                    return try {
                        JSONObject(description ?: "").getJSONArray("shortDesc")[1] as String
                    } catch (ignore: Exception) { "" }
                }

                fun getLongDescription() : String {
                    return try {
                        JSONObject(description ?: "").getString("desc")
                    } catch (ignore: Exception) { "" }
                }

                /**
                 * Keeps only the string elements, in order, so greetings of ["Hi", 3, "Bye"] give
                 * ["Hi", "Bye"]. If the description cannot be parsed or has no greetings array, an
                 * empty list is returned.
                 */
                fun getGreetings() : List<String> {
                    val ar : MutableList<String> = ArrayList()
                    try {
                        val jsonArray = JSONObject(description ?: "").getJSONArray("greetings")
                        val size = jsonArray.length()
                        for (i in 0 until size) {
                            when (val item = jsonArray.get(i)) {
                                is String -> item.let {
                                    ar.add(it)
                                }
                            }
                        }
                    } catch (ignore: Exception) { return emptyList() }
                    return ar
                }

                data class Icon(val url: String?)
            }
        }
    }

    enum class STATE {
        @SerializedName("DRAFT") DRAFT,
        @SerializedName("ACTIVATED") ACTIVATED,
        @SerializedName("TERMINATED") TERMINATED,
        @SerializedName("NOT_STARTED") NOT_STARTED,
        @SerializedName("ONGOING") ONGOING,
        @SerializedName("ENDED") ENDED,
        @SerializedName("DELETED") DELETED
    }
}
