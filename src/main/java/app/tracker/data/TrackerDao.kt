/*
 * Declares access to played-episode records: an observable full list, paged reads by offset and
 * limit, single inserts and clearing.
 */
package app.tracker.data

import androidx.lifecycle.LiveData
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord

interface TrackerDao {
    fun getAll(): LiveData<List<EpisodePlayedRecord>>

    fun loadRange(offset: Int, limit: Int): List<EpisodePlayedRecord>

    fun insert(record: EpisodePlayedRecord)

    fun clear()
}
