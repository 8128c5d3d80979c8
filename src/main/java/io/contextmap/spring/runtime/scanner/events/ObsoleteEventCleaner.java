package io.contextmap.spring.runtime.scanner.events;

import io.contextmap.spring.runtime.model.Event;
import io.contextmap.spring.runtime.model.Scan;
import io.contextmap.spring.runtime.scanner.AbstractRuntimeScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans up published events.
 * <p>
 * Removes duplicates with the same display name.
 */
public class ObsoleteEventCleaner extends AbstractRuntimeScanner {
	
	private static final Logger logger = LoggerFactory.getLogger(ObsoleteEventCleaner.class);

	@Override
	public void scan(Scan data) {
		// A null event set is left as null instead of being replaced by an empty one.
		if (data.getPublishedEvents() == null) {
			// nothing to clean
			return;
		}
		Set<Event> events = data.getPublishedEvents();
		Set<Event> uniqueEvents = removeObsoleteAdHocEvents(events);
		data.replacePublishedEvents(uniqueEvents);
	}
	
	/**
	 * Keeps one event per display name. An event ad-hoc created from a payload is replaced
	 * by another event with the same display name; otherwise later duplicates are ignored.
	 * 
	 * @param events the published events
	 * @return the events without duplicates
	 */
	private Set<Event> removeObsoleteAdHocEvents(Set<Event> events) {
		// get duplicates for same display name
		Map<String, Event> eventMap = new HashMap<>();
		//partition
		List<Event> eventsWithoutDisplayName = new ArrayList<>();
		// Order of iteration decides which of two non-ad-hoc duplicates survives, and the set
		// gives no fixed order.
		for (Event event : events) {
			if (event.getDisplayName() == null) {
				// events without a display name cannot be grouped, so they are kept as they are
				eventsWithoutDisplayName.add(event);
			} else if (eventMap.containsKey(event.getDisplayName())) {
				Event existingEventForName = eventMap.get(event.getDisplayName());
				// Only an ad-hoc event is displaced; once a non-ad-hoc event holds the name, later
				// events with that name are dropped, including ad-hoc ones.
				if (existingEventForName.isAdhocCreatedFromPayload()) {
					logger.trace("Making duplicate published event " + event.getDisplayName() + " unique");
					eventMap.put(event.getDisplayName(), event);
				} else {
					logger.debug("Ignore duplicate published event " + event.getDisplayName());
				}
			} else {
				eventMap.put(event.getDisplayName(), event);
			}
		}
		
		// now that we have detected the duplicates, we want to remove them
		Set<Event> uniqueEvents = new HashSet<>(eventMap.values());
		uniqueEvents.addAll(eventsWithoutDisplayName);

		return uniqueEvents; 
	}

}
