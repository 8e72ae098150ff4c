/*
 * Holds a list of stations read from XML, where each element under the root becomes a Station
 * built from its attributes, and offers lookups by index or by a key and value. parseData rebuilds
 * the list in place and passes it to observers, and load chooses between remote, cached and
 * bundled sources through the inherited loader.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.Station;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StationsFeed extends Feed {

    private static final String TAG = "StationsFeed";

    /**
     * parseStations clears and refills this list in place, so a reference from getStations sees
     * each new load.
     */
    private ArrayList<Station> stations = new ArrayList<>();

    /**
     * Observers get the list even when it ends up empty; on a parse error the error is only logged
     * and observers are not told.
     */
    @Override
    public void parseData(final InputStream is) {
        try {
            final Document doc = builder.parse(is);
            final NodeList dataNodes = doc.getDocumentElement().getChildNodes();
            if (dataNodes.getLength() > 0)
                parseStations(dataNodes);
            setChanged();
            notifyObservers(stations);
        } catch (final SAXException e) {
            Log.e(TAG, e.getMessage());
        } catch (final IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Tries the remote URL only if loadRemote is set, then the cache, then the bundled resource;
     * a source that gives no stations (a parse error is only logged) counts as failed. Always
     * returns true, whichever source loaded.
     */
    public boolean load(final Context context, final String url,
                        final int resourceId, final boolean loadRemote) {
        Log.d(TAG, "load (" + url + ")");
        this.context = context;
        setUpdateInterval(-1);
        setMaxLoadErrors(1);
        setCache(context, true);
        setUrl(url);
        if (!loadRemote || !load() || stations.isEmpty()) {
            if (!loadFromCache() || stations.isEmpty()) {
                loadFromResourceSingleThread(context, resourceId);
            }
        }
        return true;
    }

    /**
     * Every element child counts as a station, whatever its tag; any without a non-empty name
     * attribute is dropped. Returns false in every case.
     */
    private boolean parseStations(final NodeList dataNodes) {
        synchronized (this) {
            stations.clear();
            final int len = dataNodes.getLength();
            for (int i = 0; i < len; i++) {
                final Node node = dataNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    final Hashtable<String, String> table = new Hashtable<String, String>();
                    final NamedNodeMap attributes = node.getAttributes();
                    for (int j = 0; j < attributes.getLength(); j++) {
                        final Attr attr = (Attr) attributes.item(j);
                        table.put(attr.getNodeName(), attr.getNodeValue());
                    }
                    final Station station = new Station(table);
                    if (!station.hasValue("name")
                            || station.getValue("name").length() <= 0)
                        continue;
                    stations.add(station);
                }
            }
        }
        return false;
    }

    /**
     * Compares the value case-insensitively and skips stations that lack the key.
     */
    public boolean hasStation(final String key, final String value) {
        synchronized (this) {
            for (final Station station : stations)
                if (station.hasValue(key)
                        && station.getValue(key).equalsIgnoreCase(value))
                    return true;
        }
        return false;
    }

    /**
     * Returns the first match in list order, or null when none matches.
     */
    public Station getStation(final String key, final String value) {
        synchronized (this) {
            for (final Station station : stations)
                if (station.hasValue(key)
                        && station.getValue(key).equalsIgnoreCase(value))
                    return station;
        }
        return null;
    }

    public synchronized int getTotalStations() {
        return stations.size();
    }

    /**
     * An out-of-range index, negative included, gives null instead of an exception.
     */
    public synchronized Station getStation(final int index) {
        if (stations != null && index < stations.size() && index >= 0)
            return stations.get(index);
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public synchronized ArrayList<Station> getStations() {
        return stations;
    }

    public synchronized Station[] getStationsArray() {
        if (stations == null)
            return null;
        final Station[] stationsArray = new Station[stations.size()];
        stations.toArray(stationsArray);
        return stationsArray;
    }

    /**
     * Behaves like getStation(index).getValue(key), with the same bounds check.
     */
    @Deprecated
    public synchronized String getOption(final int index, final String key) {
        if (index > -1 && index < stations.size())
            return stations.get(index).getValue(key);
        return null;
    }

}
