package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Incoming calls to a project
 * 
 */
public class UserExitsToPrj {
    public static final String COPYRIGHT = 
        "\n\nLicensed Materials - Property of Exemplar\n" + //$NON-NLS-1$
        "5737-B16\n© Copyright Exemplar Ltd. 2003, 2018.\n" + //$NON-NLS-1$
        "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
        "restricted by GSA ADP Schedule Contract with Exemplar Ltd.\n\n"; //$NON-NLS-1$

    private String prjName;
    
    // target names of the calls to this project, per target type
    // used for a fast retrieval of a call to this project
    private Map<ExtCallTargetType, Set<String>> ue = new HashMap<ExtCallTargetType, Set<String>>();
    
    // program SIDs which calls this project
    private Set<Integer> prgForForward = new HashSet<Integer>();
    
    // program SIDs which are called by this project
    private Set<Integer> prgForBackward = new HashSet<Integer>();
    
    // program RIDs which call this project
    private Set<String> prgRidForForward = new HashSet<String>();
    
    // program RIDs which are called by this project
    private Set<String> prgRidForBackward = new HashSet<String>();
     
    
    public UserExitsToPrj(String prjName) {
        this.prjName = prjName; 
    }
    
    /**
     * add a target to a target type
     * @param ttype         the type of the calling instruction 
     * @param targetName    the name
     */
    public void addTarget(ExtCallTargetType ttype, String targetName) {
        // Sets for a type are created on demand, so repeated target names collapse into one entry.
        getExtCallsByType(ttype).add(targetName);
    }
    
    /**
     * Return the targets of a type, creating the set if missing
     * @param ttype 	the type of external call (transaction or resource)
     * @return the set of target names 
     */
    public Set<String> getExtCallsByType(ExtCallTargetType ttype) {
        // This lookup puts an empty set in place for a missing type, so even a read changes the
        // map.
        Set<String> ec = ue.get(ttype);
        if(ec == null) {
            ec = new HashSet<String>();
            ue.put(ttype, ec);
        }
        return ec;
    }
 
    /**
     * Add the sids of the programs that directly call this project
     * @param sids list of source sids
     */
    public void addPrgForForw(Set<Integer> sids) {
        // The given sets are merged into the existing ones, never replacing them. A null argument
        // throws NullPointerException from addAll.
        prgForForward.addAll(sids);
    }
    
    /**
     * The live internal set is returned, so callers can change it.
     */
    public Set<Integer> getPrgForForward() {
        return prgForForward;
    }
    
    /**
     * Add the rids of the programs that directly call this project
     * @param rids list of source rids
     */
    public void addPrgRidForForw(Set<String> rids) {
        prgRidForForward.addAll(rids);
    }
    
    public Set<String> getPrgRidForForward() {
        return prgRidForForward;
    }
    
    /**
     * These are the sids of programs called by this project, used for the backward direction.
     */
    public void addPrgForBack(Set<Integer> sids) {
        prgForBackward.addAll(sids);
    }
    
    public Set<Integer> getPrgForBackward() {
        return prgForBackward;
    }
    
    /**
     * These are the rids of programs called by this project, the rid counterpart of the backward
     * sids.
     */
    public void addPrgRidForBack(Set<String> rids) {
        prgRidForBackward.addAll(rids);
    }
    
    public Set<String> getPrgRidForBackward() {
        return prgRidForBackward;
    }
}
