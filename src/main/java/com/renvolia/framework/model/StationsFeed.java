package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The StationsFeed class handles the download, parsing and storage of external station data
 */
@Deprecated
public class StationsFeed extends Feed {

	private ArrayList<Station> stations = new ArrayList<Station>();
	
	private int stationsCacheResourceId;
	
	
	/**
	 * Parses previously loaded data
	 * @param inputStream the loaded data
	 */
	@Override
	public void parseData( InputStream inputStream ) {

		try{

			Document doc = builder.parse(inputStream);

			// get the root (xml)
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			
			
			// An empty root leaves the previous stations in place, but observers are notified
			// either way.
			if(nodes.getLength() > 0){
				parseStations(nodes);
			}			
			
		
			setChanged();
			notifyObservers(stations);
			
		} catch(SAXException e) {
			Log.e(e.getMessage());
		} catch(IOException e) {
			Log.e(e.getMessage());
		}
	}
	
	@Override
	public void handleError(int error){

		// On a load error, stations come from the bundled resource given to load().
		loadFromResourceSingleThread(context, stationsCacheResourceId);
		
	}
	
	/**
	 * Gets stations from a URL, falling back to the cached resource if loading can't start
	 * @param context
	 * @param stationsUrl
	 * @param stationsCacheResourceId
	 * @return always true
	 */
	public boolean load(Context context, String stationsUrl, final int stationsCacheResourceId) {

		this.context=context;
		this.stationsCacheResourceId = stationsCacheResourceId;		
		setUpdateInterval(-1);
		setMaxLoadErrors(3);
		setUrl(stationsUrl);
		
		// The bundled resource is used straight away if loading cannot start or what loaded gave no
		// stations (a parse error is only logged). The return value is true in every case.
		if(!load() || stations.isEmpty()){
			loadFromResourceSingleThread(context, stationsCacheResourceId);
		}

		return true;

	}

	
	private boolean parseStations(NodeList nodes)
	{
		synchronized(this)
		{
			stations.clear();

		
			int length = nodes.getLength();
			for (int i = 0; i < length; i++)
			{
				Node node = nodes.item(i);

				// check node is station
				if (node.getNodeType() == Element.ELEMENT_NODE)
				{
					Hashtable<String, String> fields = new Hashtable<String, String>();

					NamedNodeMap nodeAttributes = node.getAttributes();

					for (int j = 0; j < nodeAttributes.getLength(); j++)
					{
						Node nodeAttribute = nodeAttributes.item(j);

						fields.put(nodeAttribute.getNodeName(), nodeAttribute.getNodeValue());
					}

					Station station = new Station(fields);

					if (station.hasValue("name") && station.getValue("name").length() > 0)
					{
						stations.add( station );
						
					}

				}

			}

		}

		return false;
	}
	
	public boolean hasStation( String key, String value ){
        		
		synchronized(this){		


        	for(Station currentStation : stations){
        		
        		// The key must match exactly while the value is compared ignoring case. The first
        		// match wins.
        		if(currentStation.hasValue(key) && currentStation.getValue(key).equalsIgnoreCase(value)){
        			
        			return true;
        		
        		}
        		
        	}		
	
		}			

		return false;

	}
	
	public Station getStation( String key, String value ){
        		
		synchronized(this){
        
			
	
	        	for(Station currentStation : stations){
	        		
	        		if(currentStation.hasValue(key) && currentStation.getValue(key).equalsIgnoreCase(value)){
	        			
	        			return currentStation;
	        		
	        		}
	        		
	        	}		
        	
        }			

		return null;

	}
	
	public synchronized int getTotalStations() {
		return stations.size();
	}

	public synchronized Station getStation( int index ) {
		if(stations!=null && index<stations.size() && index>=0){
			return stations.get( index );
		}
		return null;

	}

	/**
	 * Returns the live list, which is cleared and refilled on every non-empty parse.
	 */
	public synchronized ArrayList<Station> getStations() {
		return stations;
	}
	public synchronized Station[] getStationsArray() {
		if (stations == null) {
			return null;
		}
		Station[] s = new Station[stations.size()];
		stations.toArray(s);
		return s;
	}

	@Deprecated
	public synchronized String getOption( int index, String option ) {
		if(index > -1 && index < stations.size()){
			return stations.get(index).getValue(option);
		}
		return null;
	}

}
