// Stand-in for the management plane's JmxPostProcessors: only the members this project calls.
package brooklyn.event.adapter

import javax.management.openmbean.CompositeData
import javax.management.openmbean.TabularData

public class JmxPostProcessors {

    /**
     * One entry per row: the key is the row's index values (a List, in the table's index order),
     * the value maps each of the row's item names to its value.
     */
    public static Map<List<?>, Map<String, ?>> tabularDataToMapOfMaps(TabularData table) {
        Map<List<?>, Map<String, ?>> result = new LinkedHashMap<List<?>, Map<String, ?>>()
        for (Object key : table.keySet()) {
            List<?> index = new ArrayList<Object>((List<?>) key)
            CompositeData row = table.get(index.toArray())
            Map<String, Object> values = new LinkedHashMap<String, Object>()
            for (String item : row.getCompositeType().keySet()) {
                values.put(item, row.get(item))
            }
            result.put(index, values)
        }
        return result
    }
}
