package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/**
 * A data set: name, member (may be null), repository id and generation number. A segment without repository id is
 * incomplete: the data set is known by name only.
 */
public class EZSourceDatasetIDSg extends EZSegment {

	private final String datasetName;
	private final String memberName;
	/**
	 * Null marks the segment incomplete.
	 */
	private final Integer datasetId;
	private final Integer generationNumber;

	public EZSourceDatasetIDSg(String datasetName, String memberName, Integer datasetId, Integer generationNumber) {
		this.datasetName = datasetName;
		this.memberName = memberName;
		this.datasetId = datasetId;
		this.generationNumber = generationNumber;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public String getDatasetMemberName() {
		return memberName;
	}

	public Integer getDatasetId() {
		return datasetId;
	}

	public Integer getGenerationNumber() {
		return generationNumber;
	}

	/**
	 * Only the repository id decides; the name and member may still be set.
	 */
	public boolean isIncompleteSegment() {
		return datasetId == null;
	}

	@Override
	protected Object[] values() {
		// All four fields, nulls included.
		return new Object[] { datasetName, memberName, datasetId, generationNumber };
	}
}
