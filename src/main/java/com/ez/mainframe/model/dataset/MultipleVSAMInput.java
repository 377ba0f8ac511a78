package com.ez.mainframe.model.dataset;

import java.util.Objects;

/**
 * A data set selected in the workspace: name, member, repository id and generation number. It is incomplete when the
 * data set is known by name only. Equal inputs name the same data set.
 */
public class MultipleVSAMInput extends VSAMInput {

	private final String memberName;
	private final Integer datasetId;
	private final Integer generationNumber;
	/**
	 * Not part of equals or hashCode, so a complete and an incomplete input naming the same data
	 * set are equal.
	 */
	private boolean incomplete;

	public MultipleVSAMInput(String datasetName, String memberName, Integer datasetId, Integer generationNumber) {
		super(datasetName);
		this.memberName = memberName;
		this.datasetId = datasetId;
		this.generationNumber = generationNumber;
	}

	public void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}

	/**
	 * Appends the member in parentheses: name "A.B" with member "M" gives "A.B(M)"; a null or
	 * empty member gives "A.B".
	 */
	@Override
	public String getListableName() {
		return memberName == null || memberName.isEmpty() ? getName() : getName() + "(" + memberName + ")";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MultipleVSAMInput)) {
			return false;
		}
		MultipleVSAMInput o = (MultipleVSAMInput) obj;
		// Every identifying field is compared null-safely, and hashCode hashes the same four
		// fields to stay consistent with this.
		return Objects.equals(getName(), o.getName()) && Objects.equals(memberName, o.memberName)
				&& Objects.equals(datasetId, o.datasetId) && Objects.equals(generationNumber, o.generationNumber);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getName(), memberName, datasetId, generationNumber);
	}
}
