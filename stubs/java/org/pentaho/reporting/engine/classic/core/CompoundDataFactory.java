// Stand-in for the Pentaho reporting engine: a list of data factories that answers the queries of each.
package org.pentaho.reporting.engine.classic.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class CompoundDataFactory implements DataFactory {
	private final List<DataFactory> factories = new ArrayList<>();

	public static CompoundDataFactory normalize(DataFactory dataFactory) {
		if (dataFactory instanceof CompoundDataFactory)
			return (CompoundDataFactory) dataFactory;
		CompoundDataFactory compound = new CompoundDataFactory();
		if (dataFactory != null)
			compound.add(dataFactory);
		return compound;
	}

	public void add(DataFactory dataFactory) { factories.add(dataFactory); }

	public int size() { return factories.size(); }

	public DataFactory getReference(int index) { return factories.get(index); }

	public void set(int index, DataFactory dataFactory) { factories.set(index, dataFactory); }

	public int indexOfByReference(DataFactory dataFactory) {
		for (int i = 0; i < factories.size(); i++)
			if (factories.get(i) == dataFactory)
				return i;
		return -1;
	}

	public DataFactory getDataFactoryForQuery(String query) {
		for (DataFactory dataFactory : factories)
			if (Arrays.asList(dataFactory.getQueryNames()).contains(query))
				return dataFactory;
		return null;
	}

	public String[] getQueryNames() {
		List<String> names = new ArrayList<>();
		for (DataFactory dataFactory : factories)
			names.addAll(Arrays.asList(dataFactory.getQueryNames()));
		return names.toArray(new String[0]);
	}

	public TableModel queryData(String query, Map<String, Object> parameters) throws ReportProcessingException {
		DataFactory dataFactory = getDataFactoryForQuery(query);
		if (dataFactory == null)
			throw new ReportProcessingException("No data source holds the query " + query + ".", null);
		return dataFactory.queryData(query, parameters);
	}
}
