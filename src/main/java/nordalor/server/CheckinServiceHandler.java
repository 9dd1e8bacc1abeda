/*
 * Checks in documents while handing out row IDs from blocks reserved in the database, so most
 * check-ins need no counter query. The action method incrementAndSetID, together with
 * createDocData and addWebFileDirect, calls addIncrementIDEx. That method lazily sets up the
 * shared counter table through retrieveCounterObjs and takes a value from getNextCounterValue.
 * When a block is used up, updateIncrements reads the stored next index and advances it by the
 * block size. validateCheckinData normalizes and checks account, publish and file fields before
 * the primary file's data is built. addFiles and addWebFileDirect then store the primary,
 * alternate and web-viewable files.
 */
package nordalor.server;

import intradoc.common.AppObjectRepository;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.Validation;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.DataUtils;
import intradoc.server.DocProfileManager;
import intradoc.server.DocServiceHandler;
import intradoc.shared.CollaborationUtils;
import intradoc.shared.Collaborations;
import intradoc.shared.PluginFilters;
import intradoc.shared.RevisionSpec;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;

public class CheckinServiceHandler extends DocServiceHandler
{
	/**
	 * Shared by every handler instance, one int[2] per ID_INCREMENTS row: [0] is the next value to
	 * hand out and [1] is the exclusive end of the reserved block. It stays null until
	 * retrieveCounterObjs runs.
	 */
	public static int[][] m_idIncrements = null;

	/**
	 * One row per counter type: the query selecting dNextIndex, the update query prefix (run with
	 * "Increment" appended) and the field that receives the value.
	 */
	public static final String[][] ID_INCREMENTS = {
		{"QnextRevID", "UnextRevID", "dID"},
		{"QnextRevClassID", "UnextRevClassID", "dRevClassID"},
		{"QnextDocID", "UnextDocID", "dDocID"}};
	
    /**
     * Action parameter 0 is the counter's row index in ID_INCREMENTS (0 for dID, 1 for
     * dRevClassID, 2 for dDocID). The optional parameter 1 names a binder result set that should
     * receive the value. A negative or unparsable type does nothing.
     */
    public void incrementAndSetID() throws DataException, ServiceException {
        if (m_currentAction.m_params.size() > 0) {
            String typeStr = m_currentAction.getParamAt(0);
            int type = NumberUtils.parseInteger(typeStr, -1);
            if (type > -1) {
                String rsetName = null;
                if (m_currentAction.m_params.size() > 1) {
                    rsetName = m_currentAction.getParamAt(1);
                }

                DataResultSet drset = null;
                if (rsetName != null && rsetName.length() != 0) {
                    drset = (DataResultSet) m_binder.getResultSet(rsetName);
                }
                this.addIncrementIDEx(drset, type, ID_INCREMENTS[type][2]);
            }
        }
    }

    public void addIncrementID(DataResultSet dSet, int type, String clmn) throws DataException, ServiceException {
        this.addIncrementIDEx(dSet, type, clmn);
    }

    /**
     * The value goes into the current row of dSet when that set has the column; otherwise it goes
     * into the binder's local data. A null column still consumes a value.
     */
    public int addIncrementIDEx(DataResultSet dSet, int type, String clmn) throws DataException, ServiceException {
    	
    	if (m_idIncrements == null) {
			retrieveCounterObjs();
		}    	
    	// Unless the service says noTransaction, the caller is assumed to hold a transaction, so a
    	// refill below joins it instead of opening its own.
    	boolean isInTransaction = !m_service.isConditionVarTrue("noTransaction");
    	int value = getNextCounterValue(type, isInTransaction, clmn);

        // set the sequence number into the specified field
        if (clmn != null) {
            FieldInfo info = new FieldInfo();
            if (dSet != null && dSet.getFieldInfo(clmn, info)) {
                dSet.setCurrentValue(info.m_index, value + "");
            } else {
                m_binder.putLocal(clmn, value + "");
            }
        }
        return value;
    }
    
    /**
     * Synchronized so that only one thread creates the table. Counters are stored in
     * AppObjectRepository so that later calls reuse the same arrays. New entries start as {0, 0},
     * which counts as used up and forces a database refill on first use.
     */
    public static synchronized void retrieveCounterObjs() {
		if (m_idIncrements != null) {
			return;
		}
		m_idIncrements = (int[][]) AppObjectRepository.getObject("FastCheckinCounters");
		if (m_idIncrements != null) {
			return;
		}
		try{
			m_idIncrements = new int[ID_INCREMENTS.length][];
			for (int i = 0; i < ID_INCREMENTS.length; i++) {
				int[] data = new int[2];
				m_idIncrements[i] = data;
			}
		} finally {
			AppObjectRepository.putObject("FastCheckinCounters", m_idIncrements);
		}
	}
    
    /**
     * All threads lock on the shared table, so refilling and the post-increment at the end cannot
     * interleave. Every used-up counter is refilled, not only the requested type. The block size
     * comes from CachedCounterIncrement and defaults to 1000. For example, a stored dNextIndex of
     * 5000 yields 5000 through 5999 before the next refill.
     */
    public int getNextCounterValue(int type, boolean inTransaction, String clmn) throws DataException, ServiceException {
		int blockSize = SharedObjects.getEnvironmentInt("CachedCounterIncrement", 1000);
		boolean commitTransaction = false;
		synchronized (m_idIncrements) {
			try {
				// Refill each counter whose cached block is used up
				for (int idx = 0; idx < ID_INCREMENTS.length; idx++) {
					int[] data = m_idIncrements[idx];
					if (data[0] >= data[1]) {
						// A transaction is opened only when none is active, and only this method's
						// own transaction is committed or rolled back.
						if (!inTransaction) {
							m_workspace.beginTran();
							inTransaction = true;
							commitTransaction = true;
						}
						updateIncrements(data, idx, blockSize, clmn);
					}
				}
				if (commitTransaction) {
					m_workspace.commitTran();
					commitTransaction = false;
				}
			} finally {
				// Reached with the flag still set only when a refill threw before the commit, so
				// the partial counter update is rolled back.
				if (commitTransaction) {
					m_workspace.rollbackTran();
				}
			}
			return m_idIncrements[type][0]++;
		}
	}
    
    
    /**
     * The select query returns the current dNextIndex; a missing or unparsable value is rejected
     * as -1. The update query (the stored prefix plus "Increment") is run with Increment set to
     * the block size. data then covers [next, next + increment).
     */
    public void updateIncrements(int[] data, int type, int increment, String clmn) throws DataException, ServiceException 
    {
        ResultSet resultSet = m_workspace.createResultSet(ID_INCREMENTS[type][0], null);
        if (resultSet == null) {
        	String msg = LocaleUtils.encodeMessage("csQueryConfigError", null, clmn);
            m_service.createServiceException(null, msg);
        }
        int nextValueIndex
            = ResultSetUtils.getIndexMustExist(resultSet, "dNextIndex");
        String nextValue = resultSet.getStringValue(nextValueIndex);
        data[0] = NumberUtils.parseInteger(nextValue, -1);
        if (data[0] == -1) {
            throw new DataException("csIllegalCounterValue");
        }        
        data[1] = data[0] + increment;
        DataBinder binder = new DataBinder();
        binder.putLocal("Increment", increment+"");
        m_workspace.execute(ID_INCREMENTS[type][1] + "Increment", binder);
    }

    public void validateCheckinData() throws DataException, ServiceException
    {
      // Without a workflow implementor, any workflow state sent with the request is blanked.
      if (m_wfImplementor == null)
      {
        m_binder.putLocal("dWorkflowState", "");
      }
      int filterResult = PluginFilters.filter("validateCheckinData", m_workspace, m_binder,
        m_service);
      // A plugin returning -1 takes over validation, and all checks below are skipped.
      if (filterResult == -1)
      {
        return;
      }
      boolean useProfile = SharedObjects.getEnvValueAsBoolean("UseProfileForCheckin", true);
      if (useProfile)
      {
        DocProfileManager.loadDocumentProfile(m_binder, m_service, true);
      }
      String revLabel = m_binder.getLocal("dRevLabel");
      if (!RevisionSpec.isValid(revLabel))
      {
        String msg = LocaleUtils.encodeMessage("csCheckinRevLabelInvalid", null, revLabel);
        m_service.createServiceException(null, msg);
      }
      String account = m_binder.getLocal("dDocAccount");
      boolean useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts", false);
      boolean useCollaboration = SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
      // Accounts are ignored and cleared unless accounts or collaboration are enabled.
      if ((account == null) || ((!useAccounts) && (!useCollaboration)))
      {
        account = "";
      }
      int accountLength = account.length();
      if (accountLength > 0)
      {
        boolean isError = true;
        String msg = null;
        if (account.charAt(accountLength - 1) == '/')
        {
          msg = "csCheckinAccountTrailingSlash";
        }
        else
        {
          // Only 0 is accepted, and -2 is reported as spaces; any other code counts as invalid
          // characters. A trailing slash is rejected before this check runs.
          switch (Validation.checkUrlFilePathPart(account))
          {
            case 0:
              isError = false;
              break;
            case -2:
              msg = "csCheckinAccountHasSpaces";
              break;
            default:
              msg = "csCheckinAccountHasInvalidChars";
              break;
          }
        }
        if (isError)
        {
          msg = LocaleUtils.encodeMessage(msg, null, account);
          m_service.createServiceException(null, msg);
        }
        if (SecurityUtils.m_useCollaboration)
        {
          String clbraName = CollaborationUtils.checkAndGetDerivedCollaborationName(m_binder);
          if (clbraName.length() > 0)
          {
            boolean isValid = Collaborations.isCollaboration(clbraName);
            if (!isValid)
            {
              String errMsg = LocaleUtils.encodeMessage("csClbraMissingProject", null, clbraName);
              m_service.createServiceException(null, errMsg);
            }
          }
        }
      }
      m_binder.putLocal("dDocAccount", account);
      boolean isPublish = m_service.isConditionVarTrue("IsPublish");
      String publishState = m_binder.getLocal("dPublishState");
      // A publish state may be supplied only by a publishing service, and a publishing service
      // must supply one; otherwise the field is forced empty.
      if ((publishState != null) && (publishState.length() != 0))
      {
        if (!isPublish)
        {
          m_service.createServiceException(null, "!csCheckinPublishOverrideAttempted");
        }
      }
      else
      {
        if (isPublish)
        {
          m_service.createServiceException(null, "!csCheckinPublishContentStateError");
        }
        m_binder.putLocal("dPublishState", "");
      }
      String publishType = m_binder.getLocal("dPublishType");
      if (publishType == null)
      {
        publishType = "";
        m_binder.putLocal("dPublishType", "");
      }
      boolean isUpdateMetaOnly = StringUtils.convertToBool(m_binder.getLocal("IsUpdateMetaOnly"), false);
      if (!isUpdateMetaOnly)
      {
        boolean isUpdate = DataUtils.getLocalBoolean(m_binder, "IsUpdate", false);
        // A new dDocID is drawn unless this is an update inside a workflow with no publish type.
        createDocData("primaryFile", "1", !isUpdate || !m_isWf || publishType.length() > 0);
        m_binder.putLocal("dIsWebFormat", "0");
      }
      validateDBFieldLengths();
      m_service.doCode("setMetaDefaults");
      validateMetaData();
      PluginFilters.filter("postValidateCheckinData", m_workspace, m_binder, m_service);
      // With two or more action parameters, parameter 1 names the revision action for the extended
      // attributes and parameter 0 is a query checked against the binder.
      if (m_currentAction.getNumParams() > 1)
      {
        String revAction = m_currentAction.getParamAt(1);
        updateExtendedAttributes(revAction);
        m_workspace.checkQuery(m_currentAction.getParamAt(0), m_binder);
      }
    }
    
    /**
     * Returns false when there is no file path, which addFiles uses to skip a missing alternate
     * file. When the primary file has no path, one is built from the lowercased dDocName and
     * dExtension, so "ABC" and "PDF" give "abc.pdf".
     */
    public boolean createDocData(String name, String isPrimary, boolean isCreateDocID) throws DataException, ServiceException
    {
        String filePath = m_binder.getAllowMissing(name);
        boolean isPrimaryFile = isPrimary.equals("1");
        if ((filePath == null) && (isPrimaryFile))
        {
            String docName = m_binder.getLocal("dDocName").toLowerCase();
            String ext = m_binder.getLocal("dExtension");
            if (ext == null) {
            	String msg = LocaleUtils.encodeMessage("csCheckinPrimaryFileError", null);
            	m_service.createServiceException(null, msg);
            }
            ext = ext.toLowerCase();
            filePath = docName + "." + ext;
        }

        if ((filePath == null) || (filePath.length() == 0))
        {
          return false;
        }
        
        if (isCreateDocID) {
            this.addIncrementID(null, 2, "dDocID");   
        }
        
        String fileName = FileUtils.fileSlashes(filePath);
        int extIndex = fileName.lastIndexOf('.');
        int nameIndex = fileName.lastIndexOf('/');
        // A dot before the last slash belongs to a directory name. For "dir.v2/readme", extIndex 3
        // is less than nameIndex 6, so the file gets no extension and its original name is
        // "readme".
        if (extIndex < nameIndex)
        {
          extIndex = -1;
        }
        String orgName = m_binder.getLocal("dOriginalName");
        // A caller-supplied original name is kept only for the primary file.
        if ((!isPrimaryFile) || (orgName == null) || (orgName.length() == 0))
        {
          orgName = fileName.substring(nameIndex + 1);
        }

        String extension = "";
        if (extIndex >= 0)
        {
          extension = fileName.substring(extIndex + 1);
        }
        m_binder.putLocal("dIsPrimary", isPrimary);
        m_binder.putLocal("dOriginalName", orgName);
        m_binder.putLocal("dExtension", extension);
        m_binder.putLocal("dLocation", "");
        
        // dRawDocID keeps the dDocID just drawn, or the one already in the binder.
        String rawDocID = m_binder.getLocal("dDocID");
        if (rawDocID != null) {
           m_binder.putLocal("dRawDocID", rawDocID);
        }
        
        boolean useRefinery = SharedObjects.getEnvValueAsBoolean("UseRefinery", true);
        if (useRefinery)
        {
          determineDocConversion(false, name);
        }
        return true;
      }
	        	    
	    @Override
		public boolean isUniqueDocName() throws ServiceException, DataException 
	    {
			// Auto-numbered documents are treated as unique without running the inherited name
			// check.
			boolean isAuto = StringUtils.convertToBool(m_binder.getAllowMissing("IsAutoNumber"), false);
			if (isAuto) {
				return true;
			} 
			return super.isUniqueDocName();		 
		}

	    public void addFiles() throws DataException, ServiceException
	    {
	      // Files queued for deletion are removed before any filter can stop the method.
	      deleteFilesInDeleteList();
	      if(PluginFilters.filter("addFiles", m_workspace, m_binder, m_service) == -1) {
	    	  return;
	      }

	      String docQuery = m_currentAction.getParamAt(0);
	      addFile("primaryFile", docQuery, true);
    	  // The alternate file always draws a new dDocID when it has a path, so it gets its own
    	  // file row.
    	  if (createDocData("alternateFile", "0", true))
	      {
	        addFile("alternateFile", docQuery, false);
	      }

	      addRenditions();
	      if(PluginFilters.filter("postAddFiles", m_workspace, m_binder, m_service) == -1) {
	    	  return;
	      }
	    }

	    public void addWebFileDirect() throws DataException, ServiceException
	    {
	      // With FastCheckinAddWebFile off, no web file is added here and only the descriptor
	      // state update runs.
	      if (!SharedObjects.getEnvValueAsBoolean("FastCheckinAddWebFile", false)) {
	    	  finishDescriptorStateUpdate();
	    	  return;
	      }
	      m_workspace.execute("UdProcessingStateToEmpty", m_binder);
	      // The primary file's path is reused as the web-viewable file, which is marked released
	      // with its own new dDocID.
	      String path = m_binder.getLocal("primaryFile:path");
	      if ((path != null) && (path.length() != 0)) {
	        m_binder.putLocal("webViewableFile:path", path);
	        String ext = m_binder.getLocal("dExtension");
	        m_binder.putLocal("dWebExtension", ext);
	        m_binder.putLocal("dStatus", "RELEASED");
	        m_binder.putLocal("dReleaseState", "Y");
	        this.addIncrementID(null, 2, "dDocID");
	        addFile("webViewableFile", "IwebDocument", true);
	      }
	      finishDescriptorStateUpdate();
	    }
	    
	    /**
	     * Returns a fixed release-information string and ignores its argument.
	     */
	    public static Object idcVersionInfo(Object versionInfo)
		{
			return "releaseInfo=dev,releaseRevision=$Rev: 84253 $";
		}
}
