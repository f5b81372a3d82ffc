/*
 * Polls a stop board for one bus id on background timers and reports changes to
 * java.util.Observable observers. Each notification is posted through handler, so observers run on
 * that handler's thread, and nothing is delivered while handler is null. start creates a refresh
 * timer whose tasks reschedule themselves, plus a one-second tick timer; stop cancels both and
 * clears the current bus. A generation counter, raised on each start, lets a refresh task left
 * over from an earlier run see that it is stale and stop rescheduling.
 */
package app.milavia

import android.os.Handler
import app.bus.api.BusUrls
import app.data.xml.StopBoardHandler
import app.estimation.EstimationException
import app.model.Bus
import app.util3.fetchDeflate
import app.util3.urlEncode
import java.util.Observable
import java.util.Timer
import java.util.TimerTask

@Suppress("DEPRECATION")
class BusTracker(alias: String, busId: String) : Observable() {
  var alias: String = ""
    private set
  var busId: String = ""
    private set
  var currentBus: Bus? = null
    private set
  var handler: Handler? = null
  private var refreshTimer: Timer? = null
  private var alertTimer: Timer? = null
  private var lastUpdateTime = 0L
  private var generation = 0

  init {
    setBus(alias, busId)
  }

  fun setBus(alias: String, busId: String) {
    this.alias = alias
    this.busId = busId
  }

  @Synchronized
  fun start() {
    // If the tracker is already running or busId is empty, this does nothing; otherwise the first
    // refresh is scheduled with no delay.
    if (refreshTimer == null && busId.isNotEmpty()) {
      postState(TrackerStatus.START)
      lastUpdateTime = System.currentTimeMillis()
      generation++
      refreshTimer =
        Timer().also {
          it.schedule(RefreshTask(), 0)
        }
      alertTimer =
        Timer().also {
          it.scheduleAtFixedRate(TickTask(), 0, 1000)
        }
    }
  }

  @Synchronized
  fun stop() {
    if (refreshTimer != null && busId.isNotEmpty()) {
      refreshTimer?.cancel()
      refreshTimer?.purge()
      refreshTimer = null
      alertTimer?.cancel()
      alertTimer?.purge()
      alertTimer = null
      currentBus = null
      postState(TrackerStatus.STOP)
    }
  }

  private fun postState(state: TrackerStatus) {
    handler?.post {
      setChanged()
      notifyObservers(state)
    }
  }

  private inner class TickTask : TimerTask() {
    override fun run() {
      postState(TrackerStatus.TICK)
    }
  }

  private inner class RefreshTask : TimerTask() {
    /**
     * Stores the generation at creation, so a task from an earlier start no longer matches and
     * ends its chain.
     */
    private val gen = generation

    private fun scheduleNext(delay: Long): Boolean =
      synchronized(this@BusTracker) {
        val timer = refreshTimer
        if (gen == generation && timer != null) {
          timer.schedule(RefreshTask(), delay)
          true
        } else {
          false
        }
      }

    override fun run() {
      fun compareBus(a: Bus?, b: Bus?) {
        when {
          a == null && b == null -> {}
          a == null -> postState(TrackerStatus.BUS_ENTER)
          b == null -> postState(TrackerStatus.BUS_EXIT)
          // When both buses are present, a different routeKey reports exit then enter; otherwise a
          // new pathId or stopId reports a change.
          b.routeKey != a.routeKey -> {
            postState(TrackerStatus.BUS_EXIT)
            postState(TrackerStatus.BUS_ENTER)
          }
          b.pathId != a.pathId || b.stopId != a.stopId -> {
            postState(TrackerStatus.BUS_CHANGED)
          }
        }
      }

      try {
        val previousBus = currentBus
        val busData = StopBoardHandler()
        busData.fetchDeflate(BusUrls.getBusUrl(urlEncode(busId)))
        currentBus = busData.getBoard()
        compareBus(previousBus, currentBus)
        postState(TrackerStatus.UPDATED)
        if (scheduleNext(10000)) {
          lastUpdateTime = System.currentTimeMillis()
        }
      } catch (e: EstimationException) {
        // An EstimationException is treated as no bus, so a bus seen before is reported as
        // leaving.
        val b = currentBus
        currentBus = null
        compareBus(b, null)
        postState(TrackerStatus.UPDATED)
        if (scheduleNext(10000)) {
          lastUpdateTime = System.currentTimeMillis()
        }
      } catch (e: Exception) {
        // Other failures retry after 3 s. TIMEOUT is posted only once at least 31 whole seconds
        // have passed since the last refresh that scheduled a next one.
        if ((System.currentTimeMillis() - lastUpdateTime) / 1000 > 30) {
          postState(TrackerStatus.TIMEOUT)
          currentBus = null
        }
        scheduleNext(3000)
      }
    }
  }
}
