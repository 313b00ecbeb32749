/*
 * Base class for creative ads that reads the shared TrackingEvents list and AdParameters text from
 * an XML node and lets callers pick out trackers by event. Subclasses call the XML constructor
 * first, then read their own fields from the same node.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.melrovio.streaksplayer.vast.model.TrackingEvent;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public abstract class AbsCreativeAd implements Serializable{
	public static final long serialVersionUID = 5697814857971491862L;
	public String AdParameters;
	/**
	 * Starts empty so getTracking still works when no TrackingEvents node exists.
	 */
	public ArrayList<Tracking> trackingEvents = new ArrayList<Tracking>();
	
	public AbsCreativeAd(){}
	public AbsCreativeAd(XMLObject xmlObject) throws XMLDomParseException{
		XMLObject trackingEventsNode = xmlObject.findObject("TrackingEvents");
		if(trackingEventsNode != null){
			// Passes the child tag name Tracking; the returned list replaces the empty default.
			trackingEvents = Tracking.createFromXML(trackingEventsNode, "Tracking", null);
		}
			
		this.AdParameters = xmlObject.getTextOrDefault("AdParameters", null);
	}
	
	/**
	 * Returns a new list of the matching trackers in list order; an empty list means no tracker
	 * for that event.
	 */
	public List<Tracking> getTracking(TrackingEvent event) {
		ArrayList<Tracking> results = new ArrayList<Tracking>();
		Iterator<Tracking> iter = trackingEvents.iterator();
		while(iter.hasNext()) {
			Tracking tracking = iter.next();
			if(tracking.event.equals(event)) {
				results.add(tracking);
			}
		}
		
		return results;
	}
}
