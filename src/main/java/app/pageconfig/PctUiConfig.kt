package app.pageconfig

/**
 * Page settings of the podcast screens.
 */
class PctUiConfig(
    val discover: DiscoverPageConfig,
    val common: CommonPageConfig
) {
    val pageConfig: DiscoverPageConfig get() = discover
}
