/*
 * Runs an impact graph analysis backed by an OrientDB graph database and prepares the analysis
 * context before the inherited local run. prepareInputs reads connection settings from the dynamic
 * preferences service and stores a Properties env under the context key "env". It then either
 * records a stored model file, or derives resource names from the selected input entities and
 * copies direction, cycle limit, resource type and program into env. For a stored model,
 * loadMetadata unzips the file to a temporary folder and putMetadataInAnalysis rebuilds the
 * context values from metadata.properties. equals extends the inherited comparison with these
 * context values plus var_ids_key, and getJob reuses one job per instance.
 */
package com.ez.graphs.viewer.callgraph.impact;

import com.ez.eclient.preferences.service.DynamicPreferencesService;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.wizard.ImpactInputsFilter;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.LogUtil;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;
import com.ez.workspace.model.segments.EZSourceDALIDSg;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceIncludeIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceSQLFieldTableIDSg;
import com.ez.workspace.model.segments.EZSourceSQLTableIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.ez.workspace.preferences.Utils;
import com.ez.workspace.utils.FileUtils;
import com.ibm.ad.internal.PasswordUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpactGraphAnalysis extends MainframeGraphAnalysis {

    private static final Logger L = LoggerFactory.getLogger(ImpactGraphAnalysis.class);
    /**
     * Fetched from the workspace on the first getJob call, then kept for the life of this
     * analysis.
     */
    private ImpactGraphAnalysisJob job;

    /**
     * env and the resource data must be in the context before the inherited local run, so
     * prepareInputs runs first.
     */
    @Override
    protected void continueAnalysisForLocal() {
        prepareInputs();
        super.continueAnalysisForLocal();
    }

    /**
     * If no preferences service is found, only an error is logged and no env is put in the
     * context. A missing username or password becomes an empty string before decryption, while a
     * null host is concatenated as the text "null".
     */
    @SuppressWarnings("unchecked")
    private void prepareInputs() {
        DynamicPreferencesService srv = ServiceUtils.getService(DynamicPreferencesService.class);
        if (srv == null) {
            L.error("graphDB is not configured!");
        } else {
            String value = null;
            String host = srv.getString("general.networking.graphdb", "graphdb.host", null, null);
            String port = srv.getString("general.networking.graphdb", "graphdb.port", "2424", null);
            value = srv.getString("general.networking.graphdb", "graphdb.username", null, null);
            String odbUser = value != null ? value : "";
            value = srv.getString("general.networking.graphdb", "graphdb.password", null, null);
            String odbPass = value != null ? value : "";
            odbPass = PasswordUtils.decrypt(odbPass);

            ProjectInfo ezsourcePrj = (ProjectInfo) getContextValue("PROJECT_INFO");

            // For example, host h, the default port 2424 and project P give remote:h:2424/P, and
            // the db entry becomes EZ_P.
            String connection = "remote:" + host + ":" + port + "/" + ezsourcePrj.getName();
            L.debug("orientdb connection:" + connection + " with user " + odbUser);

            Properties env = new Properties();
            env.put("gdb.connection", connection);
            env.put("db", "EZ_" + ezsourcePrj.getName());
            env.put("gdb.user", odbUser);
            env.put("gdb.pass", odbPass);
            addContextValue("env", env);

            // A loadModelFile context value marks a rerun from a stored model. Only its absolute
            // path goes into env; the other values are restored later from the model's metadata.
            File f = (File) getContextValue("loadModelFile");
            if (f != null) {// using stored file
                // needs to reconstruct the information about the orinigial analysis (context variables content).
                env.put("loadModelFile", f.getAbsolutePath());
            } else {// normal analysis
                // get the resource name as it is used in the analysis
                List<EZEntityID> inputEntities = getContextListValue("inputEntities");
                String resourceType = (String) getContextValue("res_type");
                if (inputEntities != null) {
                    // it is possible to have more than one resource selected.
                    List<String> resNames = new ArrayList<>();
                    // Each entity is read through the segment class that matches resourceType. An
                    // unknown type leaves name null, so that entity adds nothing. sqlField joins
                    // table and field, so table T and field F give T:F.
                    for (EZEntityID id : inputEntities) {
                        String name = null;
                        // determine the resource name from the entityID based on the resource type
                        // and add only proper EZEntityID
                        if ("dataset".equals(resourceType)) {
                            EZSourceDatasetIDSg sg = id.getSegment(EZSourceDatasetIDSg.class);
                            name = sg.getDatasetName();
                        } else if ("sqlField".equals(resourceType)) {
                            EZSourceSQLFieldTableIDSg sg = id.getSegment(EZSourceSQLFieldTableIDSg.class);
                            name = sg.getSQLTableName() + ":" + sg.getSQLFieldName();
                        } else if ("sqlTable".equals(resourceType)) {
                            EZSourceSQLTableIDSg sg = id.getSegment(EZSourceSQLTableIDSg.class);
                            name = sg.getSQLTableName();
                        } else if ("dalFile".equals(resourceType)) {
                            EZSourceDALIDSg sg = id.getSegment(EZSourceDALIDSg.class);
                            name = sg.getDALName();
                        } else if ("screen".equals(resourceType)) {
                            EZSourceScreenIDSg sg = id.getSegment(EZSourceScreenIDSg.class);
                            name = sg.getScreenName();
                        } else if ("cobolprogram".equals(resourceType)) {
                            EZSourceProgramIDSg sg = id.getSegment(EZSourceProgramIDSg.class);
                            name = sg.getProgramName();
                        } else if ("include".equals(resourceType)) {
                            EZSourceIncludeIDSg sg = id.getSegment(EZSourceIncludeIDSg.class);
                            name = sg.getIncludeName();
                        }
                        if (name != null) {// available
                            resNames.add(name);
                        }
                    }
                    // Stored even when the list ends up empty; when inputEntities is null,
                    // resource_name_key is not set at all.
                    addContextValue("resource_name_key", resNames);
                }
                // Properties is a Hashtable, which rejects null values, so res_type, max cycles
                // and forward_key must be present in the context at this point.
                env.put("res_type", resourceType);
                env.put("max cycles", getContextValue("max cycles"));
                env.put("forward_key", getContextValue("forward_key"));
                // program is optional, so it is put only when present, because putting a null
                // would throw.
                if (getContextValue("program") != null) {
                    env.put("program", getContextValue("program"));
                }
            }
            // check to see if the metadata should be loaded into the environment
            boolean loadFromDisk = false;
            // loadModelFile is put into env only in the stored-file branch above, so metadata is
            // loaded only for reruns from a file.
            String modelPath = (String) env.get("loadModelFile");
            if (modelPath != null) {// use the zip file name and try to load all the metadata
                loadFromDisk = true;
            }
            if (loadFromDisk) {
                loadMetadata(modelPath);
            }
        }
    }

    /**
     * Unzips the stored impact model into a temporary folder and loads its metadata into the analysis context.
     *
     * @param modelPath
     */
    private void loadMetadata(String modelPath) {
        String temp = Utils.getTemporaryFolder();
        try {
            File base = new File(temp, "ig");
            base.mkdirs();
            // createTempFile reserves a unique name under temp/ig, using the negated current time
            // in milliseconds as the suffix. Deleting that file and creating directories at the
            // same path gives a fresh empty folder for the unzip.
            File inst = File.createTempFile("inst-", Long.toString(-System.currentTimeMillis()), base);
            inst.delete();
            // now unzip
            inst.mkdirs();
            boolean ok = FileUtils.unZipIt(modelPath, inst.getAbsolutePath());
            // A failed unzip throws here; the outer catch then logs it and rethrows it wrapped
            // with the temporary-folders message, which stops the analysis.
            if (!ok) {// just interrupt the analysis
                throw new IllegalStateException("impact model " + modelPath + " could not be read");
            }
            Properties metadata = new Properties();
            InputStream metadataStream = null;
            try {
                // metadata.properties must sit at the root of the unzipped model, because its
                // entries are restored into the context.
                metadataStream = new FileInputStream(new File(inst, "metadata.properties"));
                metadata.load(metadataStream);
                putMetadataInAnalysis(metadata);
            } catch (IOException e) {
                throw new IllegalStateException("impact model " + modelPath + " could not be read", e);
            } finally {
                try {
                    metadataStream.close();
                } catch (Exception e) {
                    L.error("could not close stream", e);
                }
            }
            // generate context based on metadata and the analyzed file
            addContextValue("metadata", metadata);
            addContextValue("tempfile", inst);
        } catch (Exception e) {
            L.error("could not create temporary file in " + temp, e);
            throw new IllegalStateException("could not create necessary temporary folders in " + temp, e);
        }
    }

    /**
     * Restores the analysis context values from the stored metadata.
     *
     * @param metadata
     */
    private void putMetadataInAnalysis(Properties metadata) {
        // Missing direction, level, resource type or program are only logged, at warn, warn, info
        // and debug, and leave any existing context value unchanged. parseBoolean turns anything
        // other than true (case ignored) into false.
        String val = metadata.getProperty("direction.forward");
        if (val == null) {
            L.warn("no direction is set!");
        } else {
            addContextValue("forward_key", Boolean.parseBoolean(val));
        }
        // max level
        val = metadata.getProperty("max.level");
        if (val == null) {
            L.warn("no maxLevel is set!");
        } else {
            // A non-numeric max.level throws NumberFormatException, which is not caught here.
            addContextValue("max cycles", Integer.parseInt(val));
        }

        val = metadata.getProperty("resourceType");
        if (val == null) {
            L.info("no resourceType is set!");
        } else {
            addContextValue("res_type", val);
        }

        val = metadata.getProperty("programName");
        if (val == null) {
            L.debug("no program is set!");
        } else {
            addContextValue("program", val);
        }
        // analyzed resources -
        List<String> resNames = new ArrayList<>();
        // resources.nr is required, since Integer.valueOf throws NumberFormatException when it is
        // missing or not a number. With nr 2, resource.0 and resource.1 are read in order; a
        // missing entry adds null.
        int nr = Integer.valueOf(metadata.getProperty("resources.nr"));
        for (int i = 0; i < nr; i++)
            resNames.add(metadata.getProperty("resource." + i));
        addContextValue("resource_name_key", resNames);

    }

    @Override
    protected AbstractAnalysisJob getJob(EZEntityID id) {
        if (job == null) {// id is the analysis Id
            EZWorkspace wk = EZWorkspace.getInstance();
            job = (ImpactGraphAnalysisJob) wk.getJob(id, ImpactGraphAnalysisJob.class);
        }
        // Rebinds on each call, so the cached job always points back at this analysis.
        job.setAnalysis(this);
        return job;
    }

    @Override
    public String getLabelType() {
        return Messages.getString(ImpactGraphAnalysis.class, "impact.graph");// $NON-NLS-1$
    }

    /**
     * Creates the id
     */
    @Override
    protected EZEntityID makeID() {
        // The id holds a single AnalysisIDSegment built from this analysis.
        EZEntityID id = new EZEntityID();
        AnalysisIDSegment sg = new AnalysisIDSegment(this);
        id.addSegment(sg);
        return id;
    }

    /**
     * @return an enumeration containing the type of the current analysis
     */
    @Override
    protected AnalysisType getAnalysisType() {
        return AnalysisType.EZSOURCE_GDB_IMPACT_GRAPH_ANALYSIS;
    }

    /**
     * called before the analysis is started; if it returns false, the analysis is NOT executed
     *
     * @return true always
     */
    @Override
    protected boolean prerequisitesCheck() {
        // ret only decides whether the error dialog and log entry appear; the returned value does
        // not depend on it.
        boolean ret = true;
        // check if orientDB is configured
        DynamicPreferencesService srv = ServiceUtils.getService(DynamicPreferencesService.class);
        if (srv == null) {
            L.error("graphDB is not configured!");
            ret = false;
        } else {
            // check the details
            String host = srv.getString("general.networking.graphdb", "graphdb.host", null, null);
            String port = srv.getString("general.networking.graphdb", "graphdb.port", "2424", null);
            String odbUser = srv.getString("general.networking.graphdb", "graphdb.username", null, null);
            String odbPass = srv.getString("general.networking.graphdb", "graphdb.password", null, null);
            // Host, port and username are rejected when null, empty or only whitespace, but the
            // password only when null or empty.
            if ((host == null) || (host.trim().isEmpty()) || (port == null) || (port.trim().isEmpty()) || //
                    (odbUser == null) || (odbUser.trim().isEmpty()) || (odbPass == null) || (odbPass.isEmpty())) {
                ret = false;
            }
        }
        if (!ret) {
            String msg = "OrientDB connection details are not set";
            IllegalArgumentException e = new IllegalArgumentException(msg);
            LogUtil.displayErrorMessage(e, msg, "inssuficient setup", Activator.getDefault(), true);
            L.error(msg, e);
        }
        return true;
    }

    /**
     * @return - the set of filtered inputs ({@link ImpactInputsFilter} instance)
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected InputsFilter getInputsFilter() {
        ImpactInputsFilter filter = null;
        List inputs = getContextListValue("input_list");

        L.debug("start for impact graph on resources.");
        // No filter is built when input_list is missing or empty, and null is returned then.
        if (inputs != null && inputs.size() >= 1) {
            filter = new ImpactInputsFilter(inputs, (ProjectInfo) getContextValue("PROJECT_INFO"));
        }
        return filter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
        // The extra checks run only when the inherited comparison matches, and each one returns
        // false at the first differing value.
        boolean ret = super.equals(obj);
        if (ret) {
            AbstractAnalysis other = (AbstractAnalysis) obj;
            Boolean forward = (Boolean) getContextValue("forward_key");
            Boolean forward2 = (Boolean) other.getContextValue("forward_key");
            // forward_key must be set on this analysis; a null on the other side just compares
            // unequal.
            if (!forward.equals(forward2)) {
                return false;
            }
            Integer limit = (Integer) getContextValue("max cycles");
            Integer limit2 = (Integer) other.getContextValue("max cycles");
            // Limits match when both are null or both hold the same int value; for example 5 and 5
            // match, but 5 and null do not.
            if ((limit != null && limit2 == null) || (limit2 != null && limit == null)
                    || (limit != null && limit2.intValue() != limit.intValue())) {
                return false;
            }
            Object resourceType = getContextValue("res_type");
            Object resourceType2 = other.getContextValue("res_type");
            // res_type must be set on this analysis, because it is the receiver of equals.
            if (!resourceType.equals(resourceType2)) {
                return false;
            }
            Object resourceName = getContextValue("resource_name_key");
            Object resourceName2 = other.getContextValue("resource_name_key");
            // Two null resource name lists count as equal.
            if ((resourceName == null && resourceName2 != null)
                    || (resourceName != null && !resourceName.equals(resourceName2))) {
                return false;
            }
            Object prgName = getContextValue("program");
            Object prgName2 = other.getContextValue("program");
            // Checked in both directions, so a null program on either side matches only a null on
            // the other.
            if ((prgName != null && !prgName.equals(prgName2)) || (prgName2 != null && !prgName2.equals(prgName))) {
                return false;
            }
            List<Integer> varIds = (List<Integer>) getContextListValue("var_ids_key");
            List<Integer> varIds2 = (List<Integer>) other.getContextListValue("var_ids_key");
            // var_ids_key lists follow the same null rule as resource names and are compared with
            // List.equals, so element order matters.
            if ((varIds == null && varIds2 != null) || (varIds != null && !varIds.equals(varIds2))){
                return false;
            }
        }
        return ret;
    }

}
