/*
 * A second name for TrainSchedule; both names denote the same type.
 */
package app.train

typealias TrainSchedule2 = TrainSchedule
