/*
 * Static helpers for getting, narrowing and closing connections to an IOM workspace server, and
 * for reading a fileref's status. getConnection first tries a factory configured from the logical
 * server alone. If that throws or returns null, it falls back to a configuration that also carries
 * the user's session context. getWorkspace narrows the resulting connection to a workspace, and
 * closeConnection releases it. Every method shares one logger, created on first use.
 */
package com.ralnoro.dataservices.foundation;

import com.ralnoro.iom.SAS.IFileInfoPackage.Status;
import com.ralnoro.iom.SAS.IFileInfo_1_1;
import com.ralnoro.iom.SAS.IFileInfo_1_1Helper;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

import java.rmi.RemoteException;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class ConnectionUtils {

	/**
	 * Failures in the first attempt are only logged; exceptions from the fallback attempt reach
	 * the caller.
	 */
	public static ConnectionInterface getConnection(
			LogicalServerInterface logicalServer,
			UserContextInterface userContext) throws ServiceException,
			RemoteException, ConnectionFactoryException {
		ConnectionInterface connection = null;
		// check if platform connection factories are available
		try {
			PlatformConnectionFactoryConfiguration config = new PlatformConnectionFactoryConfiguration(
					logicalServer);
			PlatformConnectionFactoryInterface factory = PlatformConnectionFactoryManager
					.getPlatformConnectionFactory(config);
			connection = factory.getConnection(userContext);
		} catch (Exception e) {
			// Logging rather than rethrowing lets the fallback below still run.
			getLog().warn(e.getMessage(), e);
		}
		// connection not obtained through the platform connectionFactories
		if (connection == null) {
			PlatformConnectionFactoryConfiguration config = PlatformConnectionFactoryConfiguration
					.createFactoryConfiguration(logicalServer,
							userContext.getSessionContext());
			PlatformConnectionFactoryInterface factory = PlatformConnectionFactoryManager
					.getPlatformConnectionFactory(config);
			connection = factory.getConnection(userContext);
		}
		return connection;
	}

	public static IWorkspace getWorkspace(ConnectionInterface connection) {
		// Narrow with CORBA
		org.omg.CORBA.Object obj = connection.getObject();
		// The connection's object must implement IWorkspace for this narrow to succeed.
		return IWorkspaceHelper.narrow(obj);
	}

	public static boolean fileExists(IWorkspace workspace, IFileref fileRef)
			throws GenericError {
		boolean exists = false;
		StringHolder assignedName = new StringHolder();
		// The fileref must support the IFileInfo_1_1 interface for its extended status to be read.
		IFileInfo_1_1 fileInfo = IFileInfo_1_1Helper.narrow(fileRef);
		IntHolder intHolder = new IntHolder();
		StringHolder stringHolder = new StringHolder();
		// The status code comes back in intHolder; the text in stringHolder is not used.
		fileInfo.StatusValueEx(intHolder, stringHolder);
		int status = intHolder.value;
		// Either the StatusFileExists code or the literal 9 counts as an existing file.
		if (status == Status.StatusFileExists.value()||
			status == 9) {
			exists = true;
		}
		// This deassign runs whatever the status was, before the result is returned.
		workspace.FileService().DeassignFileref(assignedName.value);
		return exists;

	}

	public static void closeConnection(ConnectionInterface connection) {
		// A null connection is ignored, so callers may pass whatever getConnection produced
		// without checking it.
		if (connection == null) {
			return;
		}
		connection.close();
	}


    private static CommonLoggerInterface _log = null;
    private static CommonLoggerInterface getLog(){
        // The logger is named after this class's package.
        if(_log==null){
            _log =  LoggerRepository.getLogger(ConnectionUtils.class
                    .getPackage().getName(), new ServicesLogFactory());
        }
        return _log;
    }

}
