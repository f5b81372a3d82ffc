/*
 * Three sort orders for railway results, declared Passed, Latest, Normal.
 */
package app.railway.result

enum class SortOrder {
    Passed,
    Latest,  //最新
    Normal
}
