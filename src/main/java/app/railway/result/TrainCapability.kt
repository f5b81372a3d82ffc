/*
 * Pairs each train feature with its icon and label resource ids for the capability row.
 */
package app.railway.result

import app.resources2.ResourceIds
import app.resources2.ResourceIds2

/**
 * iconRes goes to painterResource and labelRes to stringResource as the content description, so
 * each must be a valid drawable and string id.
 */
enum class TrainCapability(val iconRes: Int, val labelRes: Int) {
    Daily(ResourceIds.ic_train_daily, ResourceIds2.train_daily),//每日行驶
    ExtraTrain(ResourceIds.ic_train_extra, ResourceIds2.train_extra), //加開列車
    OverNight(ResourceIds.ic_train_overnight, ResourceIds2.train_overnight), //隔日抵達
    WheelChair(ResourceIds.ic_train_wheelchair, ResourceIds2.train_wheelchair), //无障碍车厢
    ParentChild(ResourceIds.ic_train_parent_child, ResourceIds2.train_parent_child), //親子
    BreastFeed(ResourceIds.ic_train_breastfeed, ResourceIds2.train_breastfeed), //哺乳室
    Bike(ResourceIds.ic_train_bike, ResourceIds2.train_bike) //自行車廂
}
