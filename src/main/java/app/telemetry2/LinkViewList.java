/*
 * A list of LinkView entries, one per map of string pairs, that can be written out as a JSON
 * array, one object per entry, in list order.
 */
package app.telemetry2;

import com.yahoo.uda.yi13n.internal.LinkView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class LinkViewList extends ArrayList<LinkView> {
    public LinkViewList(List<Map<String, String>> data) {
        // Null input leaves the list empty instead of throwing.
        if(data == null)
            return;

        for(Map<String, String> item : data)
            addLink(item);
    }

    public void addLink(Map<String, String> item) {
        add(new LinkView(item));
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for(int i = 0; i < size(); i++)
            array.put(get(i).toJSONObject());
        return array;
    }
}
