package app.resources2;

/** Resource ids the code names; each points at the resource of the same meaning. */
public final class ResourceIds {
    public static int bgEstimationLoading = R.drawable.bg_estimation_loading;
    public static int bgEstimationTimeout = R.drawable.bg_estimation_timeout;
    public static int bgEstimationArrived = R.drawable.bg_estimation_arrived;
    public static int bgEstimationArriving = R.drawable.bg_estimation_arriving;
    public static int bgEstimationOnTheWay = R.drawable.bg_estimation_on_the_way;
    public static int bgEstimationUnknown = R.drawable.bg_estimation_unknown;
    public static int bgEstimationDefault = R.drawable.bg_estimation_default;
    public static int icEstimationDefault = R.drawable.ic_estimation_default;
    public static int icEstimationArrived = R.drawable.ic_estimation_arrived;
    public static int icEstimationArrivalAt = R.drawable.ic_estimation_arrival_at;
    public static int icEstimationArriving = R.drawable.ic_estimation_arriving;
    public static int icEstimationOnTheWay = R.drawable.ic_estimation_on_the_way;
    public static int navigationIcon = R.drawable.ic_navigation_back;
}
