/*
 * Holds a fixed table of 21 station codes, each with an English and a Chinese name, and looks
 * stations up by code. The companion indexes the enum by code once. codes exposes that index's
 * keys in declaration order, and getDisplayName turns a code into a name in the language
 * AppEnvironment reports.
 */
package app.settings

import java.util.Locale

class StationCodes {

    enum class Station(
        val code: String,
        val englishName: String,
        val chineseName: String,
    ) {
        Intercity(code = "thb", englishName = "Intercity", chineseName = "客運"),
        Keelung(code = "klc", englishName = "Keelung", chineseName = "基隆"),
        Taipei(code = "tpc", englishName = "Taipei", chineseName = "台北"),
        NewTaipei(code = "ntc", englishName = "New Taipei", chineseName = "新北"),
        Taoyuan(code = "tyc", englishName = "Taoyuan", chineseName = "桃園"),
        Hsinchu(code = "hcc", englishName = "Hsinchu", chineseName = "新竹"),
        Miaoli(code = "mlc", englishName = "Miaoli", chineseName = "苗栗"),
        Taichung(code = "tcc", englishName = "Taichung", chineseName = "台中"),
        Nantou(code = "noc", englishName = "Nantou", chineseName = "南投"),
        Changhua(code = "zhc", englishName = "Changhua", chineseName = "彰化"),
        Yunlin(code = "ync", englishName = "Yunlin", chineseName = "雲林"),
        Chiayi(code = "cyc", englishName = "Chiayi", chineseName = "嘉義"),
        Tainan(code = "tnc", englishName = "Tainan", chineseName = "台南"),
        Kaohsiung(code = "khc", englishName = "Kaohsiung", chineseName = "高雄"),
        Pingtung(code = "ptc", englishName = "Pingtung", chineseName = "屏東"),
        Taitung(code = "ttc", englishName = "Taitung", chineseName = "台東"),
        Hualian(code = "hlc", englishName = "Hualian", chineseName = "花蓮"),
        Yilan(code = "ylc", englishName = "Yilan", chineseName = "宜蘭"),
        Penghu(code = "phc", englishName = "Penghu", chineseName = "澎湖"),
        Kinmen(code = "kmc", englishName = "Kinmen", chineseName = "金門"),
        Lienchiang(code = "lcc", englishName = "Lienchiang", chineseName = "連江"),
    }

    companion object StationLookup {
        /**
         * associateBy keeps declaration order, and every code is distinct, so each key maps to
         * exactly one station.
         */
        private val stationsByCode: Map<String, Station> = Station.entries.associateBy { it.code }

        /**
         * Each read copies the keys into a new list.
         */
        val codes: List<String>
            get() = stationsByCode.keys.toList()

        fun getDisplayName(abbr: String): String {
            // Lowercasing with Locale.ROOT lets "KHC" match khc whatever the device locale is. An
            // unknown code returns "－－".
            val normalizedCode = abbr.lowercase(Locale.ROOT)
            val station = stationsByCode[normalizedCode]
                ?: return "－－"

            // For khc this gives 高雄 when AppEnvironment.isChinese() is true, and Kaohsiung
            // otherwise.
            return if (AppEnvironment.isChinese()) station.chineseName else station.englishName
        }
    }
}
