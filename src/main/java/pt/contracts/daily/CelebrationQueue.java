/*
 * Queues at most 32 events for polling in arrival order, refusing an id already among the last 512
 * accepted; a refusal because the queue is full leaves the id unrecorded.
 */
package pt.contracts.daily;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public final class CelebrationQueue<T> {
	public record Event<T>(UUID id, long day, boolean finale, T value) {}

	private final List<Event<T>> pending = new ArrayList<>();
	private final LinkedHashSet<UUID> seen = new LinkedHashSet<>();

	public boolean offer(Event<T> event) {
		if (seen.contains(event.id()) || pending.size() >= 32) return false;
		seen.add(event.id());
		while (seen.size() > 512) seen.removeFirst();
		int index = pending.size();
		// A non-finale event goes before the first queued finale of its day, e.g. [A day 5 finale]
		// plus B day 5 gives [B, A].
		if (!event.finale()) for (int i = 0; i < pending.size(); i++) if (pending.get(i).finale() && pending.get(i).day() == event.day()) {
			index = i; break;
		}
		pending.add(index, event);
		return true;
	}

	public Event<T> poll() { return pending.isEmpty() ? null : pending.removeFirst(); }
	public int size() { return pending.size(); }
	public void clear() { pending.clear(); seen.clear(); }
}
