package com.ez.graphs.viewer.odb.utils;

import com.ez.cobol.callgraph.nodes.ADSProcessProgramNode;
import com.ez.cobol.callgraph.nodes.ApiNode;
import com.ez.cobol.callgraph.nodes.ApiServiceNode;
import com.ez.cobol.callgraph.nodes.AsmCsectProgramNode;
import com.ez.cobol.callgraph.nodes.AsmEntryProgramNode;
import com.ez.cobol.callgraph.nodes.AssemblerProgramNode;
import com.ez.cobol.callgraph.nodes.CobolProgramNode;
import com.ez.cobol.callgraph.nodes.CobolVariableNode;
import com.ez.cobol.callgraph.nodes.DDNameNode;
import com.ez.cobol.callgraph.nodes.IMSTransactionNode;
import com.ez.cobol.callgraph.nodes.JCLJobNode;
import com.ez.cobol.callgraph.nodes.PLIProgramNode;
import com.ez.cobol.callgraph.nodes.PhysicalDatasetNode;
import com.ez.cobol.callgraph.nodes.QueueNode;
import com.ez.cobol.callgraph.nodes.ResourceFileNode;
import com.ez.cobol.callgraph.nodes.ResourceSQLTableNode;
import com.ez.cobol.callgraph.nodes.SQLFieldTableNode;
import com.ez.cobol.callgraph.nodes.ScreenNode;
import com.ez.cobol.callgraph.nodes.TransactionNode;
import com.ez.cobol.callgraph.nodes.UnknownProgramNode;
import com.ez.graphs.viewer.odb.impact.model.ProgramValue;
import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.data.utils.TextSelectionInFile;
import com.ez.mainframe.generator.EZObjectTypeGeneratorForMainframe;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.ez.workspace.model.segments.EZSourceAAUTOJobIDSg;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helpers shared by the graph models that read the graph database: node names and labels, analysis inputs and source
 * locations of vertices, node styles, and the name restrictions of the call graphs.
 */
public class Utils {

	private static final Map<String, String> LABELS = new HashMap<>();
	private static final Map<String, TSEColor> COLORS = new HashMap<>();
	/** the node class (filter type) of a vertex class's nodes */
	private static final Map<String, Class<?>> NODE_CLASSES = new HashMap<>();
	/** the legend entries of the programs, by program type */
	private static final Map<Integer, ResourceLegendInfo> PROGRAMS = new HashMap<>();

	static {
		// Program and ProgramProxy share the label "Program". Legend entries compare by label, so
		// both give one legend entry, and both get the program-type entry in style.
		label("Program", "Program", TSEColor.darkGreen, UnknownProgramNode.class);
		label("ProgramProxy", "Program", TSEColor.darkGreen, UnknownProgramNode.class);
		label("JCLJob", "JCL job", TSEColor.darkRed, JCLJobNode.class);
		// JCLStep and IMSMODProxy have no node class, so their nodes get a null "class_name".
		label("JCLStep", "JCL step", TSEColor.darkRed, null);
		label("DSName", "Dataset", TSEColor.blue, ResourceFileNode.class);
		label("DDNameProxy", "DD name", TSEColor.blue, DDNameNode.class);
		label("FileUsageInfo", "File", TSEColor.blue, ResourceFileNode.class);
		label("Variable", "Variable", TSEColor.gray, CobolVariableNode.class);
		label("SQLFieldProxy", "SQL field", TSEColor.gray, SQLFieldTableNode.class);
		label("SQLTableProxy", "SQL table", TSEColor.gray, ResourceSQLTableNode.class);
		label("BMSProxy", "Screen", TSEColor.gray, ScreenNode.class);
		label("GenericScreenProxy", "Screen", TSEColor.gray, ScreenNode.class);
		label("IMSMODProxy", "IMS screen", TSEColor.gray, null);
		label("TranProxy", "Transaction", TSEColor.gray, TransactionNode.class);
		label("IMSTransactionProxy", "IMS transaction", TSEColor.gray, IMSTransactionNode.class);
		label("MQQueueProxy", "MQ queue", TSEColor.gray, QueueNode.class);
		label("api", "API", TSEColor.red, ApiNode.class);
		label("api_service", "API service", TSEColor.red, ApiServiceNode.class);
		// Keys are the program type ids of the vertex property "type". A node's "prg type id" must
		// be an Integer equal to one of them to get its entry. All these entries use the Program
		// colour.
		program(1, "COBOL program", CobolProgramNode.class);
		program(2, "PL/I program", PLIProgramNode.class);
		program(8, "Assembler program", AssemblerProgramNode.class);
		program(15, "Assembler CSECT", AsmCsectProgramNode.class);
		program(16, "Assembler entry", AsmEntryProgramNode.class);
		program(42, "ADS process", ADSProcessProgramNode.class);
	}

	/**
	 * Registering a class again replaces its label, colour and node class.
	 */
	private static void label(String cls, String label, TSEColor color, Class<?> nodeClass) {
		LABELS.put(cls, label);
		COLORS.put(cls, color);
		NODE_CLASSES.put(cls, nodeClass);
	}

	private static void program(int type, String label, Class<?> nodeClass) {
		PROGRAMS.put(type, new ResourceLegendInfo(label, TSEColor.darkGreen, nodeClass));
	}

	/**
	 * @return the display name of an impact graph node: variables on the variable level get the name of the sub-field
	 *         covering the impacted range, SQL fields their table name
	 */
	public static String getTSNodeName(OrientBaseGraph dbg, Value value, String cls, boolean varLevel) {
		String name = value.getVertexName();
		Vertex v = null;
		// The vertex is read only for programs, values without a name, variables and SQL fields.
		// Its "name" overrides the stored name.
		if (value instanceof ProgramValue || name == null || "Variable".equals(cls) || "SQLFieldProxy".equals(cls)) {
			v = dbg.getVertex(value.id());
			if (v != null && v.getProperty("name") != null) {
				name = v.getProperty("name");
			}
		}
		// A vertex that was not read (v null) keeps the stored name.
		if (v != null && varLevel && "Variable".equals(cls)) {
			name = translateOffToVarChild(v, name, (Integer) value.getContext("memOffset"),
					(Integer) value.getContext("impactedOffset"), (Integer) value.getContext("impactedSize"));
		} else if (v != null && "SQLFieldProxy".equals(cls) && v.getProperty("tableName") != null) {
			// For example, field CUST_ID of table CUSTOMER is shown as "CUST_ID-CUSTOMER".
			name = name + "-" + v.getProperty("tableName");
		}
		// With no name at all, the node shows its id.
		return name != null ? name : String.valueOf(value.id());
	}

	/**
	 * @return the name of a file resource: the local name of a file usage, else the vertex name
	 */
	public static String getTSNodeName(Vertex v) {
		// When both properties are missing, the result is the text "null".
		Object name = v.getProperty("localName");
		if (name == null) {
			name = v.getProperty("name");
		}
		return String.valueOf(name);
	}

	public static String getImpactLabel(String cls) {
		return getNodeLabel(cls, false);
	}

	/**
	 * @param isJobCallgraph unused by the labels so far; the same class has the same label in every graph
	 */
	public static String getNodeLabel(String cls, boolean isJobCallgraph) {
		// A null class reads "Unknown". A class with no entry shows its own name.
		if (cls == null) {
			return "Unknown";
		}
		String lbl = LABELS.get(cls);
		return lbl != null ? lbl : cls;
	}

	/**
	 * @param forImpact true for impact graph nodes: program inputs then carry the "program occur" property
	 * @return the analysis input for the vertex (Program, JCLJob, DSName), or null for other classes
	 */
	public static EZObjectType getResourceType(Vertex v, ProjectInfo prj, boolean forImpact) {
		// The project segment always comes first, then the resource segments.
		String cls = v.getProperty("@class");
		EZObjectType input = null;
		EZEntityID id = new EZEntityID();
		id.addSegment(new EZSourceProjectIDSg(prj));
		if ("Program".equals(cls)) {
			input = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator().createInstance(1);
			// A missing type counts as 1.
			Integer type = v.getProperty("type");
			EZSourceProgramIDSg sg = forImpact
					? new EZSourceProgramIDSg((String) v.getProperty("name"), (Integer) v.getProperty("sid"), type != null ? type : 1, Boolean.TRUE)
					: new EZSourceProgramIDSg((String) v.getProperty("name"), (Integer) v.getProperty("sid"), type != null ? type : 1);
			// The record id ties the program segment to this vertex.
			sg.setOdbRID(v.getId().toString());
			if (forImpact) {
				input.addProperty("program occur", Boolean.TRUE);
			}
			id.addSegment(sg);
		} else if ("JCLJob".equals(cls)) {
			input = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator().createInstance(22);
			String jobName = v.getProperty("name");
			id.addSegment(new EZSourceJobIDSg(jobName, (Integer) v.getProperty("sid"), Integer.valueOf(22), (String) v.getProperty("member")));
			// A job id holds the job segment followed by the AAUTO job segment.
			id.addSegment(new EZSourceAAUTOJobIDSg(jobName, null));
		} else if ("DSName".equals(cls)) {
			input = new EZSourceDataset();
			id.addSegment(new EZSourceDatasetIDSg((String) v.getProperty("name"), null, null, null));
		} else if (Set.of("ScreenProxy", "BMSProxy", "IMSMODProxy", "GenericScreenProxy").contains(cls)) {
			input = new com.ez.internal.analysis.config.inputs.EZSourceScreen();
			id.addSegment(new com.ez.workspace.model.segments.EZSourceScreenIDSg((String) v.getProperty("name"),
					(String) v.getProperty("mapSet"), null, (Integer) v.getProperty("type"), v.getId().toString()));
		}
		// Other classes return null, and the id built so far is dropped.
		if (input != null) {
			input.setEntID(id);
		}
		return input;
	}

	/**
	 * @return the source location of a program, of a statement (its program, at its line) or of a usage (through its
	 *         statement); null for other vertices
	 */
	public static TextSelectionInFile computeSourceInfoForVertex(Vertex v) {
		if (v == null) {
			return null;
		}
		// The program path is used, or the name when there is no path.
		if ("Program".equals(v.getProperty("@class"))) {
			Object path = v.getProperty("path");
			return new TextSelectionInFile(String.valueOf(path != null ? path : v.getProperty("name")),
					getProgramTypeText(v.getProperty("type")));
		}
		// A statement is located through the first program reached by an incoming HasS edge.
		// Without a "line", it gets the program's location.
		Vertex prg = first(v.getVertices(Direction.IN, "HasS"));
		if (prg != null) {
			TextSelectionInFile prgTsf = computeSourceInfoForVertex(prg);
			Object line = v.getProperty("line");
			return line == null ? prgTsf : new TextSelectionInFile(prgTsf.getFileName(), getProgramTypeText(prg.getProperty("type")), line.toString());
		}
		// A usage is located through the first statement reached by one of these incoming edges.
		// With none, the result is null.
		Vertex stmt = first(v.getVertices(Direction.IN, "Uses", "UsesFile", "UsesPUI", "UsesTran", "UsesIMSSegment", "UsesIMSPCB"));
		return stmt != null ? computeSourceInfoForVertex(stmt) : null;
	}

	private static String getProgramTypeText(Object type) {
		// A missing or non-numeric type counts as 1, which gives "COBOL".
		int t = type instanceof Number ? ((Number) type).intValue() : 1;
		switch (t) {
			case 1:
				return "COBOL";
			case 2:
				return "PL1";
			case 3:
				return "NATURAL";
			case 8:
			case 15:
			case 16:
				return "ASSEMBLER";
			default:
				return "PROGRAM";
		}
	}

	/**
	 * @param name the variable name to keep when no sub-field covers the range
	 * @param memOffset the memory offset of the variable; offsets of sub-fields (property offset) are in the same space
	 * @return the name of the innermost child variable (in('ChildOf'), properties offset and size) covering
	 *         [impactedOffset, impactedOffset + impactedSize)
	 */
	public static String translateOffToVarChild(Vertex var, String name, Integer memOffset, Integer impactedOffset, Integer impactedSize) {
		// If any offset or size is missing, the name is returned unchanged.
		if (memOffset == null || impactedOffset == null || impactedSize == null) {
			return name;
		}
		String result = name;
		Vertex current = var;
		boolean found = true;
		// Each level descends into the first child whose range holds the whole impacted range, and
		// stops when none does. Example: impacted offset 4, size 2 is inside child [0,10); inside
		// that, child [4,8) holds it too, so the result is the name of the [4,8) child.
		while (found) {
			found = false;
			for (Vertex child : current.getVertices(Direction.IN, "ChildOf")) {
				Object off = child.getProperty("offset");
				Object size = child.getProperty("size");
				// Children without a numeric offset and size are skipped.
				if (off instanceof Number && size instanceof Number) {
					int start = ((Number) off).intValue();
					int end = start + ((Number) size).intValue();
					if (start <= impactedOffset && impactedOffset + impactedSize <= end) {
						result = child.getProperty("name");
						current = child;
						found = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Styles an impact graph node: there a data set is filtered as a physical data set.
	 */
	public static void setResourceUIStyle(TSENode node, String cls, Set legendSet) {
		// Impact nodes are never styled as job callgraph nodes.
		style(node, cls, legendSet, false, "DSName".equals(cls) ? PhysicalDatasetNode.class : NODE_CLASSES.get(cls));
	}

	public static IGraphNodeLegendInfo setResourceUIStyle(TSENode node, String cls, Set legendSet, boolean isJobCallgraph, ProjectInfo prj) {
		return style(node, cls, legendSet, isJobCallgraph, NODE_CLASSES.get(cls));
	}

	/**
	 * Sets the node colour and node class ("class_name", what the filters read) of its legend entry, and adds the
	 * entry to the legend set: the entry of its class, for a program that of its program type ("prg type id").
	 * 
	 * @param nodeClass the node class of the class's entry
	 * @return the legend entry of the node
	 */
	@SuppressWarnings("unchecked")
	private static IGraphNodeLegendInfo style(TSENode node, String cls, Set legendSet, boolean isJobCallgraph, Class<?> nodeClass) {
		// A class without a colour is drawn black.
		TSEColor color = cls != null ? COLORS.get(cls) : null;
		ResourceLegendInfo info = new ResourceLegendInfo(getNodeLabel(cls, isJobCallgraph), color != null ? color : TSEColor.black,
				nodeClass);
		// The check goes by label, so it covers every class labelled "Program". An unknown program
		// type keeps the class entry.
		if ("Program".equals(info.getLegendLabel())) {
			info = PROGRAMS.getOrDefault(node.getAttributeValue("prg type id"), info);
		}
		node.setAttribute("Color", info.getTSEColor());
		node.setAttribute("class_name", info.getNodeTypeClass());
		if (legendSet != null) {
			// The set keeps one entry per label, and the first entry added stays.
			legendSet.add(info);
		}
		return info;
	}

	/**
	 * @param namePatterns name patterns with * and ? wildcards (may be null)
	 * @return an OrientDB condition true for records whose name matches none of the patterns, empty when there is
	 *         no pattern
	 */
	public static StringBuilder getWhileRestrictions(String[] namePatterns) {
		// With no usable pattern the condition is empty, so callers must not join it with "and"
		// unchanged.
		StringBuilder sb = new StringBuilder();
		if (namePatterns != null) {
			for (String p : namePatterns) {
				// Null and blank patterns are skipped.
				if (p == null || p.trim().isEmpty()) {
					continue;
				}
				// The regex is escaped again for the quoted query string. Example: "X-1?" becomes
				// X\-1. and is written as 'X\\-1.'. Conditions for several patterns are joined
				// with " and ".
				sb.append(sb.length() == 0 ? "" : " and ").append("(name is null or not (name matches '")
						.append(toRegex(p.trim()).replace("\\", "\\\\").replace("'", "\\'")).append("'))");
			}
		}
		return sb;
	}

	/**
	 * @return true when the name matches none of the patterns (* and ? wildcards)
	 */
	public static boolean isValidName(String name, String[] namePatterns) {
		// A null pattern list or a null name is always valid.
		if (namePatterns == null || name == null) {
			return true;
		}
		for (String p : namePatterns) {
			// The pattern must match the whole name, not just a part of it.
			if (p != null && !p.trim().isEmpty() && Pattern.matches(toRegex(p.trim()), name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Letters and digits stay literal and every other character is escaped. Example: "A.B*"
	 * becomes A\.B.*, so the dot there matches only a dot.
	 */
	private static String toRegex(String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				re.append(".*");
			} else if (c == '?') {
				re.append('.');
			} else if (Character.isLetterOrDigit(c)) {
				re.append(c);
			} else {
				re.append('\\').append(c);
			}
		}
		return re.toString();
	}

	/**
	 * Returns the first vertex only, or null when there is none.
	 */
	private static Vertex first(Iterable<Vertex> vertices) {
		Iterator<Vertex> it = vertices.iterator();
		return it.hasNext() ? it.next() : null;
	}

	/** Legend entry of a resource class: its label, colour and node class. */
	private static final class ResourceLegendInfo implements IGraphNodeLegendInfo {
		private final String label;
		private final TSEColor color;
		private final Class<?> nodeClass;

		ResourceLegendInfo(String label, TSEColor color, Class<?> nodeClass) {
			this.label = label;
			this.color = color;
			this.nodeClass = nodeClass;
		}

		@Override
		public String getLegendLabel() {
			return label;
		}

		@Override
		public TSEColor getTSEColor() {
			return color;
		}

		@Override
		public Class<?> getNodeTypeClass() {
			return nodeClass;
		}

		@Override
		public String getLegendImagePath() {
			return "icons/legend/resource.png";
		}

		@Override
		public String getColorboxImagePath() {
			return "icons/legend/resource.png";
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ResourceLegendInfo && label.equals(((ResourceLegendInfo) obj).label);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(label);
		}
	}
}
