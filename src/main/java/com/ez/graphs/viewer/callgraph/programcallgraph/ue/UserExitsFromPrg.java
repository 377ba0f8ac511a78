package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import com.ez.internal.utils.Pair;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External calls from a program 
 * 
 */
public class UserExitsFromPrg {
    public static final String COPYRIGHT = 
        "\n\nLicensed Materials - Property of Exemplar\n" + //$NON-NLS-1$
        "5737-B16\n© Copyright Exemplar Ltd. 2003, 2018.\n" + //$NON-NLS-1$
        "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
        "restricted by GSA ADP Schedule Contract with Exemplar Ltd.\n\n"; //$NON-NLS-1$

    
    private static final Logger L = LoggerFactory.getLogger(UserExitsFromPrg.class);
    
    // graph node of this source program
    private TSENode prgGraphNode;
    // source program rid 
    private String prgRid;    
    
    // name of the belonging source project, used for disambiguation
    private String sourcePrjName; 

    /*
     * external calls collection, discriminated per target type and location
     * 
     * <Pair<ExtCallTargetType, ExtCallLocationType>, 
     *                              Map<String <prj. name>, Set<Target>>>
     * 
     * e.g. for COBOL programs: PROGRAM_COBOL, APPLICATION -> "COBOLPRJ" -> targets ...
     */
    private Map<Pair<ExtCallTargetType, ExtCallLocationType>, Map<String, Set<Target>>> ue = new HashMap<>();
    
    // information about the mq queues of programs, discriminated per project names:
    // <prjName, <Pair<queueName, qManagerName>>
    private Map<String, Set<Pair<String, String>>> mqNames = new HashMap<>();
    
    // information about queues
    private Map<String, Set<String>> queueNames = new HashMap<>();
    
    public UserExitsFromPrg(String sourcePrjName, String prgRid) {
        this.sourcePrjName = sourcePrjName;
        this.prgRid = prgRid;
    }

    
    public String getPrgRid() {
        return prgRid;
    }

    public void setPrgGraphNode(TSENode prgGraphNode) {
        this.prgGraphNode = prgGraphNode;
    }

    public void setSourcePrjName(String sourcePrjName) {
        this.sourcePrjName = sourcePrjName;
    }
    
    public String getSourcePrjName() {
        return sourcePrjName;
    }

    public TSENode getPrgGraphNode() {
        return prgGraphNode;
    }
    
    /**
     * Add a target; if it already exists, its statements are merged into the new one
     * Distinct the targets by their type, location and project name
     * @param t the target
     */
    public void addTarget(Target t) {
    	// Target equality decides whether an entry is replaced, so two targets that are equal but
    	// carry different statements end up as one entry holding the union of both statement sets.
    	ExtCallTargetType tgtType = t.getTgtType();
    	ExtCallLocationType locType = t.getLocType();
    	
		// getTgts creates the inner map when it is missing, so this null check never fails and an
		// unseen type and location pair is registered on first use.
		Map<String, Set<Target>> tgtsPerPrj = getTgts(tgtType, locType);
		if (tgtsPerPrj != null) { 
	        	// learn belonging project name
	        	String prjName = t.getLocation();
	            
	            Set<Target> prjTgts = tgtsPerPrj.get(prjName);
	            if(prjTgts == null) {
	                prjTgts = new HashSet<Target>();
	                tgtsPerPrj.put(prjName, prjTgts);
	            }
        	
	            // verify if the target already exist
	            if (prjTgts.contains(t)) {
	            	// A HashSet gives no way to fetch the stored element equal to t, so the set is
	            	// scanned to reach its statements before it is swapped out.
	            	Iterator<Target> it = prjTgts.iterator();
	            	while (it.hasNext()) {
	            	    Target e = it.next();
	            	    if (e.equals(t)) {
	           		        // if found, update the statements
	           		        Set<String> eStmts = e.getStmts();
	           		
	    			        // The old entry's statements are merged into the new target, and the
	    			        // new target replaces it, so the latest Target object is the one kept.
	    			        t.updateStmts(eStmts);
	    			
	    			        it.remove();
	    			        break;
	            	    }
	            	}
        		}
	            // Adding after the removal means the set holds the newest instance; if t were
	            // added while an equal element remained, the add would be ignored.
	            prjTgts.add(t);
        }
    }    
    
    /**
     * Return the map of targets for a certain target type and location type
     * @param tgtType - program call, transaction call, file read..
     * @param locType - the location type of the targets
     * @return the map where all the initial targets of this program are stored
     */
    public Map<String, Set<Target>> getTgts(ExtCallTargetType tgtType, ExtCallLocationType locType) {
    	// A fresh Pair key is built on every call, so lookups depend on Pair having value-based
    	// equals and hashCode.
    	Pair<ExtCallTargetType, ExtCallLocationType> key = new Pair<ExtCallTargetType, ExtCallLocationType>(tgtType, locType);

    	Map<String, Set<Target>> tgtCollection = ue.get(key);
        // Even a read through this method leaves an empty map behind for the pair it asks about.
        if(tgtCollection == null) {
          tgtCollection = new HashMap<String, Set<Target>>();
          ue.put(key, tgtCollection);
        }
        return tgtCollection;    	
    }
    
    /**
     * Does the program have at least one target in the application
     * @return true if at least one application target is stored
     */
    public boolean hasTgt() {
    	// if at least one call is found, then we can consider this program (with external connections) as a target program  
		if (getTgts(ExtCallTargetType.PROGRAM_COBOL, ExtCallLocationType.APPLICATION).size() + 			// cobol programs
				 getTgts(ExtCallTargetType.PROGRAM_PLI, ExtCallLocationType.APPLICATION).size() + 		// PLI programs
				 getTgts(ExtCallTargetType.TRANSACTION, ExtCallLocationType.APPLICATION).size() + 		// transactions		
				 getTgts(ExtCallTargetType.IMS_TM, ExtCallLocationType.APPLICATION).size() +			// transactions IMS
				 getTgts(ExtCallTargetType.FILE_AT_READ, ExtCallLocationType.APPLICATION).size() +		// files read
				 getTgts(ExtCallTargetType.FILE_AT_WRITE, ExtCallLocationType.APPLICATION).size() +		// files write
				 getTgts(ExtCallTargetType.SQLTABLE, ExtCallLocationType.APPLICATION).size() +			// sql tables  
				 getTgts(ExtCallTargetType.BMS, ExtCallLocationType.APPLICATION).size()	+				// bms maps 				 
				 getTgts(ExtCallTargetType.IMS_MOD, ExtCallLocationType.APPLICATION).size()	+			// ims mods
				 getTgts(ExtCallTargetType.IMS_SEGMENT, ExtCallLocationType.APPLICATION).size()	  > 0) {		// ims segments								 				 
			return true;
    	}
		else
			return false;
    }

    /**
     * Each queue is stored twice, once with its manager in mqNames and once by name alone in
     * queueNames, so both maps gain the same project keys.
     */
    public void addMq(String prjName, String mq, String mqManager) {
        Set<Pair<String, String> > mqsByPrj = mqNames.get(prjName);
        if(mqsByPrj == null) {
            mqsByPrj = new HashSet<Pair<String, String>>();
            mqNames.put(prjName, mqsByPrj);
        }

        mqsByPrj.add(new Pair<String, String>(mq, mqManager));
        
        Set<String> queueByPrj = queueNames.get(prjName);
        if (queueByPrj == null) {
            queueByPrj = new HashSet<String>();
            queueNames.put(prjName, queueByPrj);        	
        }
    	queueByPrj.add(mq);
    }

    /**
     * Return all the called mq in pair format (mqname, mqmanager), discriminated by prj. names
     * @return the map with the mq names
     */
    public Map<String, Set<Pair<String, String>>> getMqNames() {
        // The live internal map is returned, so callers that change it change this object's state.
        return mqNames;
    }
    
    /**
     * Return all the called queue names, discriminated by prj. names
     * @return the map with the queue names
     */
    public Map<String, Set<String>> getQueueNames() {
        return queueNames;
    }

    /**
     * Both fields must be non-null here, or the comparison throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        
        if(o == null) {
            return false;
        }
        
        if(!(o instanceof UserExitsFromPrg)) {
            return false;
        }
        
        // 2 UserExitsFromPrg are the same if their sourcePrjName are equals and they have the same rids
        UserExitsFromPrg other = (UserExitsFromPrg)o;

        if(other.sourcePrjName.equals(this.sourcePrjName) && other.prgRid.equals(this.prgRid)) {
            return true;
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourcePrjName, prgRid);
    }
    
}
