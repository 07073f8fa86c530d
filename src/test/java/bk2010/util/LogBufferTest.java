package bk2010.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The log history and its observers, as BootLog keeps them.
 */
class LogBufferTest {

	@Test
	void observersMayRegisterWhileALineIsHandedOut() {
		LogBuffer buffer = new LogBuffer(2);
		List<String> seen = new ArrayList<>();
		LogObserver late = (b, message) -> seen.add("late " + message);
		buffer.addObserver((b, message) -> {
			seen.add(message);
			buffer.addObserver(late);
		});
		buffer.append("one");
		buffer.append("two");
		buffer.append("three"); // past the depth: kept out of the history, still handed out
		assertEquals(List.of("one", "two", "late two", "three", "late three"), seen);
		assertEquals(2, buffer.size());
		assertEquals("two", buffer.getlastLine());
	}
}
