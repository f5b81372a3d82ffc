package app.badge

import app.tree.Tree

/**
 * 紀錄已收集徽章狀態的儲存介面。
 */
interface BadgeStore {

    /** 判斷指定樹是否已收集徽章。 */
    fun hasBadge(tree: Tree): Boolean

    /** 新增成就徽章至儲存體。 */
    fun addBadge(badgeId: String)
}
