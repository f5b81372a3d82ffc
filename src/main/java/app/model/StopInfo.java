/*
 * Holds one stop's details and a packed record of per-stop values.
 */
package app.model;

import app.util3.StringExtensionKt;

import java.util.HashMap;

public class StopInfo {
    public boolean active;
    public String stopId;
    public String routeName;
    public String stopName;
    public double latitude, longitude;
    public float minDistance = Float.MAX_VALUE;
    public float minDuration = Float.MAX_VALUE;
    public float ratio = 0f;
    public String encodedData;

    /**
     * 以指定的欄位索引拆分資料，並以站牌ID為索引建立映射集資料
     *
     * @param columnIndex 欄位索引
     * @return 映射集資料(Map)，其中索引(Key)為站牌ID，對應之屬性質(Value)為指定之欄位索引的數值，欄位不足者略過，無法解析者放置預設值(-1)
     */
    public HashMap<String, Integer> parseByColumn(int columnIndex) {
        // Rows are split on ';' and columns on ','; column 0 of each row is the stop ID.
        String[] stopDatas = encodedData.split(";");
        HashMap<String, Integer> r = new HashMap<>();
        int k = 0;

        // Column indexes 0..4 read row column index + 1. Any other index leaves k at 0, so the ID
        // column itself is parsed.
        switch (columnIndex) {
            case 0:
                k = 1;
                break;
            case 1:
                k = 2;
                break;
            case 2:
                k = 3;
                break;
            case 3:
                k = 4;
                break;
            case 4:
                k = 5;
                break;
        }
        for (String row : stopDatas) {
            final String[] cols = row.split(",");
            // Rows that are too short are skipped, and a repeated ID keeps the last value.
            // Example: "A,5,7;B,3" with columnIndex 1 (k = 2) maps A to 7 and skips B.
            if (cols.length > k) {
                r.put(cols[0], StringExtensionKt.parseIntOrDefault(cols[k], -1));
            }
        }
        return r;
    }
}
