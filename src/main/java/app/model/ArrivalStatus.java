/*
 * Enumerates stop arrival states and maps raw integer codes onto them.
 */
package app.model;

public enum ArrivalStatus {
    Unknown,
    Loading,
    Stopping,
    Arrived,
    Arriving,
    OnTheWay,
    ClientTimeout,
    ServerTimeout,
    NoData,
    UpdateData,
    ArrivalAt,
    Depart,
    Skip,
    ServOver,
    NoNetwork,
    NotExisted;

    /**
     * 根據代碼轉換成報到站狀態代號其中之一 (ArrivalStatus)
     *
     * @param code 原始代碼
     * @return ArrivalStatus
     */
    public static ArrivalStatus fromCode(int code) {
        // Ranges are checked first: 0..90 gives Arrived, 91..179 gives Arriving, and 180 or more
        // gives OnTheWay. For example, 90 is Arrived while 91 is Arriving.
        if ((code >= 0) && (code <= 90)) {
            return ArrivalStatus.Arrived;
        }
        if ((code > 90) && (code < 180)) {
            return ArrivalStatus.Arriving;
        }
        if (code >= 180) {
            return ArrivalStatus.OnTheWay;
        }
        // Only -99, -1, -2 and -3 have a meaning; any other negative code, such as -4, falls
        // through to Unknown.
        if (code == -99) {
            return ArrivalStatus.ArrivalAt;
        }
        if (code == -1) {
            return ArrivalStatus.Depart;
        }
        if (code == -2) {
            return ArrivalStatus.Skip;
        }
        if (code == -3) {
            return ArrivalStatus.ServOver;
        }
        return Unknown;
    }
}
