package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.internal.Messages;

/** Messages are read from the bundle beside the class whose package is given (here the user-exit hook's). */
class MessagesTest {

	@Test
	void readsTheBundleOfTheClassPackageAndFillsArguments() {
		assertEquals("Expand all projects", Messages.getString(MessagesTest.class, "expand.all.text"));
		assertEquals("Expand DEMO2", Messages.getString(MessagesTest.class, "expand.text", new String[] { "DEMO2" }));
	}

	@Test
	void unknownKeyFailsLoudly() {
		assertThrows(MissingResourceException.class, () -> Messages.getString(MessagesTest.class, "no.such.key"));
	}
}
