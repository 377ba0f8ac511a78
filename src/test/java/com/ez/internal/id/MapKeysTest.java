package com.ez.internal.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.utils.LevelObject;

/** Values the jobs use as map keys and in List.contains: entity ids and layout levels. */
class MapKeysTest {

	private static EZEntityID programId(String project, String program, int sid) {
		EZEntityID id = new EZEntityID();
		id.addSegment(new EZSourceProjectIDSg(new ProjectInfo(project)));
		id.addSegment(new EZSourceProgramIDSg(program, sid, 1));
		return id;
	}

	@Test
	void idsBuiltApartFromEqualSegmentsAreOneKey() {
		Map<EZEntityID, String> map = new HashMap<>();
		// The key is looked up with a new id built from equal segments. So equals and hashCode
		// must cover both segments, and a different project or sid must give a different key.
		map.put(programId("DEMO", "PAYCALC", 10), "found");
		assertEquals("found", map.get(programId("DEMO", "PAYCALC", 10)));
		assertNull(map.get(programId("DEMO2", "PAYCALC", 10)));
		assertNull(map.get(programId("DEMO", "PAYCALC", 11)));
		assertEquals("PAYCALC", programId("DEMO", "PAYCALC", 10).getSegment(EZSourceProgramIDSg.class).getProgramName());
	}

	@Test
	void aLevelIsFoundWhateverKindOfNodeAsksForIt() {
		// the job call graph moves a program node out of its level, looked up as a resources level
		Map<LevelObject, List<String>> levels = new HashMap<>();
		levels.put(new LevelObject(2, false), new ArrayList<>(List.of("PAYCALC")));
		// The level is stored with false and found with true. The flag must not count in equality,
		// or get returns null and remove throws.
		levels.get(new LevelObject(2, true)).remove("PAYCALC");
		// A level made with the one-argument constructor is the same key again.
		assertEquals(List.of(), levels.get(new LevelObject(2)));
	}
}
