/*
 * Groups several connectors behind one connector interface. Config, initialization and shutdown go
 * to every child in the order they were added. Identity and version values all come from the first
 * connector added.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IDralatecMultiConnector;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all multi-connector implementations.
 *
 */
public abstract class BaseMultiConnector extends BaseConnector implements IDralatecMultiConnector {

	/**
	 * Order matters, because the first entry answers every name and version query.
	 */
	private List<DralatecConnector> connectors = new ArrayList<DralatecConnector>();

	protected BaseMultiConnector(Context ctx, IAgent agent) {
		super(ctx, agent);
	}

	@Override
	public void setConfig(final ConnectorConfig config) {

		// The base class updates its own ad listeners first, then each child gets the same config
		// object.
		super.setConfig(config);

		// Propagate to all of the connectors
		for (DralatecConnector connector : connectors) {
			connector.setConfig(config);
		}
	}

	@Override
	public void addConnector(DralatecConnector connector) {
		this.connectors.add(connector);
	}

	@Override
	public void initialize() throws UnsupportedEncodingException {

		// If one child throws, the children after it are not initialized.
		for (DralatecConnector connector : this.connectors) {
			connector.initialize();
		}
	}

	@Override
	public String getConnectorName() {
		// Needs at least one connector; with an empty list, get(0) throws
		// IndexOutOfBoundsException. The same holds for the other getters below.
		return this.connectors.get(0).getConnectorName();
	}

	@Override
	public String getConnectorDisplayName() {
		return this.connectors.get(0).getConnectorDisplayName();
	}

	@Override
	public String getConnectorVersion() {
		return this.connectors.get(0).getConnectorVersion();
	}

	@Override
	public String getSdkVersion() {
		return this.connectors.get(0).getSdkVersion();
	}

	@Override
	public String getMinAgentVersion() {
		return this.connectors.get(0).getMinAgentVersion();
	}

    @Override
    public String getMinSdkVersion() {
        return this.connectors.get(0).getMinSdkVersion();
    }

    @Override
    public String getMaxSdkVersion() {
        return this.connectors.get(0).getMaxSdkVersion();
    }

    @Override
    public void shutdown() {
        // This connector's own listeners are shut down before its children.
        super.shutdown();
        for (DralatecConnector connector : this.connectors) {
            connector.shutdown();
        }
    }
}
