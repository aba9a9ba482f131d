package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dbconnection.utils.ETRuntimeException;
import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ConfigurationException;
import com.lanronia.sqlfocus.core.configuration.ICollectionPiece;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ITest;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.DataType;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.ITable;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.DataCollectionPlugin;
import com.lanronia.sqlfocus.datacollection.statistic.Statistic;
import com.lanronia.sqlfocus.datacollection.statistic.Table;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.digester.Digester;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Helper class to map the contents of the configuration xml definitions and
 * construct DataCollection configurations.
 * 
 */
public class ConfigurationDigester {

	/**
	 * Configurations map to store processed xmls.
	 */
	private HashMap<String, CDConfiguration> configurations = new HashMap<String, CDConfiguration>();

	/**
	 * Digester object to perform the parsing of the xmls.
	 */
	protected static Digester digester;

	/*
	 * Static Initializer
	 */
	static {
		// The digester rules are built once and shared by every instance, so parse calls are not
		// safe to run concurrently.
		digester = new Digester();
		digester.setValidating(false);

		// configuration (1)
		final String configurationElement = "configuration"; //$NON-NLS-1$
		// Each rule pattern is an element path from the document root; a file whose root is not
		// configuration produces no CDConfiguration and parse returns null.
		digester.addObjectCreate(configurationElement, (CDConfiguration.class));
		digester.addSetProperties(configurationElement, "dbms", "dbms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(configurationElement, "minimumVersion", "minimumVersion"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addBeanPropertySetter(configurationElement + "/initSQL"); //$NON-NLS-1$
		digester.addBeanPropertySetter(configurationElement + "/datasourceTimeSQL"); //$NON-NLS-1$

		// extends (configuration/extends) (*)
		final String extendsElements = configurationElement + "/extends"; //$NON-NLS-1$
		// Attributes are copied by name onto the created bean, so an attribute name must match a
		// writable property of the CD class.
		digester.addObjectCreate(extendsElements, (CDExtends.class));
		digester.addSetProperties(extendsElements, "dbms", "dbms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(extendsElements, "version", "version"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The extends child is handed to its parent configuration through setExtends when the
		// element closes.
		digester.addSetNext(extendsElements, "setExtends"); //$NON-NLS-1$

		// statistic (configuration/statistic) (*)
		final String statisticElements = configurationElement + "/statistic"; //$NON-NLS-1$
		digester.addObjectCreate(statisticElements, (CDStatistic.class));
		digester.addSetProperties(statisticElements, "id", "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(statisticElements, "quantitative",	"quantitative"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(statisticElements, "user",	"user"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addBeanPropertySetter(statisticElements + "/name"); //$NON-NLS-1$
		digester.addBeanPropertySetter(statisticElements + "/description"); //$NON-NLS-1$
		// The element data_type is written to the dataType property, which later goes through
		// DataType.valueOf, so its text must match an enum constant exactly.
		digester.addBeanPropertySetter(statisticElements + "/data_type",	"dataType"); //$NON-NLS-1$ //$NON-NLS-2$
		digester.addBeanPropertySetter(statisticElements + "/server_mode", "serverMode"); //$NON-NLS-1$ //$NON-NLS-2$
		digester.addSetNext(statisticElements, "addStatistic"); //$NON-NLS-1$

		// table (configuration/table) (*)
		final String tableElements = configurationElement + "/table"; //$NON-NLS-1$
		digester.addObjectCreate(tableElements, (CDTable.class));
		digester.addSetProperties(tableElements, "type", "type"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(tableElements, "name", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(tableElements, "key", "key"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(tableElements, "time", "time"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(tableElements, "init", "init"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetNext(tableElements, "addTable"); //$NON-NLS-1$

		// table/statistic (configuration/table/statistic) (*)
		final String tableStatisticElements = tableElements + "/statistic"; //$NON-NLS-1$
		// The same statistic element name is mapped separately under table and filter, so each
		// parent gets its own bean type with only an id.
		digester.addObjectCreate(tableStatisticElements, (CDTableStatistic.class));
		digester.addSetProperties(tableStatisticElements, "id", "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetNext(tableStatisticElements, "addStatistic"); //$NON-NLS-1$

		// filter (configuration/filter) (*)
		final String filterElements = configurationElement + "/filter"; //$NON-NLS-1$
		digester.addObjectCreate(filterElements, (CDFilter.class));
		digester.addSetNext(filterElements, "setFilter"); //$NON-NLS-1$

		// statistic (configuration/filter/statistic) (*)
		final String filterStatisticElements = filterElements + "/statistic"; //$NON-NLS-1$
		digester.addObjectCreate(filterStatisticElements, (CDFilterStatistic.class));
		digester.addSetProperties(filterStatisticElements, "id", "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetNext(filterStatisticElements, "addStatistic"); //$NON-NLS-1$

		// testSQL (configuration/testSQL) (+)
		final String testSQLElements = configurationElement + "/testSQL"; //$NON-NLS-1$
		digester.addObjectCreate(testSQLElements, (CDTestSQL.class));
		digester.addSetProperties(testSQLElements, "id", "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetNext(testSQLElements, "addTestSQL"); //$NON-NLS-1$

		// test (configuration/testSQL/test) (*)
		final String testElements = testSQLElements + "/test"; //$NON-NLS-1$
		digester.addObjectCreate(testElements, (CDTest.class));
		digester.addSetProperties(testElements, "level", "level"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(testElements, "serverMode", "serverMode"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addBeanPropertySetter(testElements + "/sql"); //$NON-NLS-1$
		digester.addBeanPropertySetter(testElements + "/message"); //$NON-NLS-1$
		digester.addSetNext(testElements, "addTest"); //$NON-NLS-1$

		// collectSQL (configuration/collectSQL) (+)
		final String collectSQLElements = configurationElement + "/collectSQL"; //$NON-NLS-1$
		digester.addObjectCreate(collectSQLElements, (CDCollectSQL.class));
		digester.addSetProperties(collectSQLElements, "tables", "tables"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(collectSQLElements, "minimumInterval",	"minimumInterval"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(collectSQLElements, "maximumInterval",	"maximumInterval"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetProperties(collectSQLElements, "collectionType",	"collectionType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		digester.addSetNext(collectSQLElements, "addCollectSQL"); //$NON-NLS-1$

		// collectionPieces (configuration/collectSQL/collectionPieces) (+)
		final String collectionPiecesElements = collectSQLElements + "/collectionPieces"; //$NON-NLS-1$
		digester.addObjectCreate(collectionPiecesElements, (CDCollectionPieces.class));
		// The serverMode attribute groups piece lists; CDCollectSQL exposes them as a map keyed by
		// ServerMode.
		digester.addSetProperties(collectionPiecesElements, "serverMode", "serverMode"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$	
		digester.addSetNext(collectionPiecesElements, "addCollectionPieces"); //$NON-NLS-1$

		// collectionPiece (configuration/collectSQL/collectionPieces/collectionPiece) (+)
		final String collectionPieceElements = collectionPiecesElements + "/collectionPiece"; //$NON-NLS-1$
		digester.addObjectCreate(collectionPieceElements, (CDCollectionPiece.class));
		digester.addSetProperties(collectionPieceElements,	"returnsResults", "returnsResults"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The body text of collectionPiece itself, not a child element, becomes the collectionSQL
		// property.
		digester.addBeanPropertySetter(collectionPieceElements, "collectionSQL");		 //$NON-NLS-1$
		digester.addSetNext(collectionPieceElements, "addCollectionPiece"); //$NON-NLS-1$
	}

	private static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$ 
	private static final String CONFIG = "configuration"; //$NON-NLS-1$
	private static final String EN_LOCALE = "en"; //$NON-NLS-1$	
	private static final String ALL_XML_EXT = "*.xml"; //$NON-NLS-1$
	/**
	 * The language is read once at class load, so a later change of default locale is not seen.
	 */
	private static final String currentLocale = Locale.getDefault().getLanguage();

	/**
	 * Loads All Configuration xml files to create IConfiguration instances and
	 * delivers them if it's possible.
	 * 
	 * @return A list of all Configuration object created from the files.
	 * @throws ConfigurationException
	 */
	@SuppressWarnings("unchecked")
	public Collection<IConfiguration> loadConfigurations() throws ConfigurationException {
		// clear the configuration map
		configurations.clear();

		// Stays null if locating the folder throws, which then surfaces as the no-files exception
		// below.
		Enumeration<URL> entryPaths = null;
		try {
			// find the config folder
			Enumeration<URL> configLocations = DataCollectionPlugin.getDefault().getBundle().findEntries(PATH_SEPARATOR,CONFIG, true);
			String configPath = PATH_SEPARATOR + CONFIG;
			if (configLocations != null) {
				URL aLocation;
				while (configLocations.hasMoreElements()) {
					aLocation = configLocations.nextElement();							
					// For a non-English locale the first path containing the locale as a segment
					// wins; with no match the default configuration folder is kept.
					if (!currentLocale.equals(EN_LOCALE)) {	
						// we're looking for a non-english locale
						if (aLocation.getPath().contains(PATH_SEPARATOR + currentLocale + PATH_SEPARATOR)) { 
							// we found a path, this must be a similarly named root folder with a locale appended onto it.
							// so use this path and break out
							configPath = aLocation.getPath();
							// Only the first match is used; the order comes from findEntries.
							break;
						}
					} else if (aLocation.getPath().startsWith(PATH_SEPARATOR + CONFIG)) { 
						// this will only be reached if we're looking for en locale, in which case the		
						// default configuration root is the root path we want
						configPath = aLocation.getPath();
						// For English, only a location whose path begins with the configuration
						// folder is taken.
						break;
					}
				}
			}
			// First find all .xml files in the config folder
			entryPaths = DataCollectionPlugin.getDefault().getBundle().findEntries(configPath,ALL_XML_EXT, true);
			// For each .xml found,populate the configurations collection.
			while (entryPaths != null && entryPaths.hasMoreElements()) {
				try {
					populateConfigurations(entryPaths.nextElement().getPath());
				} catch (ConfigurationException e) {
					// One file that fails to parse is printed and skipped; the others still load.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any other failure stops reading the remaining files but is only printed.
			e.printStackTrace();
		}

		// No entry paths means no xml files were found at all.
		if (entryPaths == null)
			throw new ConfigurationException(Messages.NO_CONFIGURATION_FILES_FOUND);

		// Configurations map is populated, get all the relative configurations.
		Collection<IConfiguration> iconfigurations = new LinkedList<IConfiguration>();
		// The map is keyed by configuration id, so two files with the same id keep only the last
		// one parsed.
		Iterator<String> iter = configurations.keySet().iterator();

		// for each of the configurations found.
		while (iter.hasNext()) {
			String key = iter.next();
			CDConfiguration cdconfig = this.configurations.get(key);
			EnumServerType serverType;
			try {
				// A dbms that EnumServerType does not know makes the whole configuration be
				// skipped silently.
				serverType = EnumServerType.get(cdconfig.getDbms());
			} catch (ETRuntimeException e) {
				// Must match a type defined in the EnumServerType
				continue;
			}
			// An empty or missing minimumVersion becomes ServerVersion.UNKNOWN, which is then the
			// key used by the factory.
			ServerVersion serverVersion = StringUtils.isEmpty(cdconfig.getMinimumVersion()) ? ServerVersion.UNKNOWN
					: new ServerVersion(cdconfig.getMinimumVersion());

			// get initSQL and datasourceTimeSQL
			String initializationSQL = inheritOnce(cdconfig, "getInitSQL"); //$NON-NLS-1$
			// Single values come from the nearest configuration in the extends chain that defines
			// them.
			String datasourceTimeSQL = inheritOnce(cdconfig, "getDatasourceTimeSQL"); //$NON-NLS-1$

			// get multiples nodes <**>
			HashMap<String, Object> cdTestSQLs = inheritAdd(cdconfig, "getTestSQLs"); //$NON-NLS-1$
			// Collections merge the whole chain: a child's entry replaces the parent's under the
			// same key, and missing keys are added.
			HashMap<String, Object> cdStatistics = inheritAdd(cdconfig, "getStatistics");	 //$NON-NLS-1$		
			HashMap<String, Object> cdTables = inheritAdd(cdconfig, "getTables");			 //$NON-NLS-1$
			// The filter is read directly from cdconfig as a method result without any null check;
			// cdFilter.getStatistics() is called later.
			CDFilter cdFilter = (CDFilter) inherit(cdconfig, "getFilter"); //$NON-NLS-1$
			HashMap<String, Object> cdCollectSQLs = inheritAdd(cdconfig, "getCollectSQLs");	 			//$NON-NLS-1$
			
			// generate IConfiguration if it's possible...
			if (!StringUtils.isEmpty(initializationSQL) && !StringUtils.isEmpty(datasourceTimeSQL)
					&& !cdStatistics.isEmpty() && !cdTestSQLs.isEmpty() && !cdTables.isEmpty() && !cdCollectSQLs.isEmpty()) {
				Configuration config = new Configuration(serverType, serverVersion, initializationSQL, datasourceTimeSQL);

				// for each statistic get a iStatistic.
				HashMap<String, Statistic> statistics = new HashMap<String, Statistic>();
				for (Entry<String, Object> entry : cdStatistics.entrySet()) {
					CDStatistic cdstatistic = (CDStatistic) entry.getValue();					
					// Ids and enum texts go through valueOf, so an unknown value throws
					// IllegalArgumentException and aborts the whole load.
					Statistic statistic = new Statistic(StatisticEnum.valueOf(cdstatistic.getId()), cdstatistic.getName(), 
							cdstatistic.getDescription(), DataType.valueOf(cdstatistic.getDataType()),
							cdstatistic.getServerMode() != null ? ServerMode.valueOf(cdstatistic.getServerMode()): null, 
							cdstatistic.isQuantitative(), cdstatistic.isUser());
					statistics.put(entry.getKey(), statistic);
				}
				config.getStatistics().addAll(statistics.values());

				// for each table create an ITable instance.
				for (Entry<String, Object> entry : cdTables.entrySet()) {					
					CDTable cdtable = (CDTable) entry.getValue();						 
					
					// TODO - Verify it's possible to remove this.
					if (!cdtable.getName().endsWith("_" +cdtable.getType())) {				    		 //$NON-NLS-1$
						final String error = "Wrong table name["+cdtable.getName()+ " or type["+cdtable.getType()+"].";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						System.err.println(error);
						throw new RuntimeException(error);
					}
					// The time statistic is looked up by id; an unknown id yields null.
					Table table = new Table(cdtable.getName(), TableType.valueOf(cdtable.getType()),	statistics.get(cdtable.getTime()), cdtable.isInit());					
					
					// associate the table to a list of statistics.
					for (String statKey : cdtable.getStatistics())
						table.addStatistic(statistics.get(statKey));					
					
					// split which statistics make up the composite key.
					for (String keyStatistic : cdtable.getKey().split(",")) //$NON-NLS-1$
						table.addKeyStatistic(statistics.get(keyStatistic));					
					 // add it to the configuration object
					config.getTables().add(table);
				}

				// now for each test node, get test objects to test.
				for (Entry<String, Object> entry : cdTestSQLs.entrySet()) {
					List<ITest> tests = new ArrayList<ITest>();					
					
					// for each test node create a Test object and collection.					
					for (CDTest test : ((CDTestSQL) entry.getValue()).getTests()) {
						tests.add(new Test(
								test.getServerMode() == null ? null : ServerMode.valueOf(test.getServerMode()), 
										test.getMessage(), test.getSql(), test.getLevel()));
					}
					TestSQL testSQL = new TestSQL(tests);
					config.getTestSQLs().add(testSQL);
				}
				
				// for each collectSQL node, get CollectSQL objects to collect data.
				for (Entry<String, Object> csEntry : cdCollectSQLs.entrySet()) {
					final CDCollectSQL cdCollectSQL = (CDCollectSQL)csEntry.getValue();					
					final Map<ServerMode, List<ICollectionPiece>> collectionPieces = new HashMap<ServerMode, List<ICollectionPiece>>();
					
					// get the necesssary collection pieces...
					for (Entry<ServerMode, CDCollectionPieces> cpEntry : cdCollectSQL.getCollectionPieces().entrySet()) {
						// A new list is made for each server mode so that pieces of different
						// modes never share a list.
						final List<ICollectionPiece> pieces = new ArrayList<ICollectionPiece>(cpEntry.getValue().getCollectionPieces().size());
						collectionPieces.put(cpEntry.getKey(), pieces);
						
						for (CDCollectionPiece piece : cpEntry.getValue().getCollectionPieces())
							pieces.add(new CollectionPiece(piece.getCollectionSQL(), Boolean.valueOf(piece.returnsResults())));						
					}
										
					final String[] tableTypes = cdCollectSQL.getTableTypes();
					final ArrayList<ITable> tables = new ArrayList<ITable>(tableTypes.length);
					for (String tableType : tableTypes)
						tables.add(config.getTable(TableType.valueOf(tableType)));
					final CollectSQL collectSQL = new CollectSQL(cdCollectSQL.getMinimumInterval(), cdCollectSQL.getMaximumInterval(), collectionPieces, CollectionType.getType(cdCollectSQL.getCollectionType()), tables);					
					config.getCollectSQLs().add(collectSQL);
				}
				
			
				// The configuration is added before its filterable statistics are set; it is the
				// same object, so the result list still sees them.
				iconfigurations.add(config);
				
				// Statistics are ordered by name; two with the same name collapse into one, and a
				// null from an unknown id makes the comparator throw.
				Set<IStatistic> orderedFilterableStatistics = new TreeSet<IStatistic>(new Comparator<IStatistic>() {
					@Override
					public int compare(IStatistic o1, IStatistic o2) {
						return o1.getName().compareTo(o2.getName());
					}												
				});
				for (String cdFilterStatistic : cdFilter.getStatistics()) {
					orderedFilterableStatistics.add(statistics.get(cdFilterStatistic));
				}
				config.setFilterableStatistics(orderedFilterableStatistics);
			}
		}
		return iconfigurations;
	}

	/**
	 * Obtains the value from a "leaf" element of a xml file. The method is
	 * recursive, which means that it's based on hierarchy and will retrieve the
	 * value closer first. Only will retrieve one value and will stop.
	 * 
	 * @param cdconfig
	 *            The cdconfig that probably is a extended version.
	 * @param cdmethod
	 *            The method of CDConfiguration that will be called on the fly.
	 * @return The value found on the xml or a empty string.
	 */
	private String inheritOnce(CDConfiguration cdconfig, String cdmethod) {
		// An empty string is returned when no configuration in the chain defines the value or the
		// reflective call fails.
		String inheritedMethod = ""; //$NON-NLS-1$
		if (cdconfig == null) // a parent id that no file defines
			return inheritedMethod;

		try {
			// looks for a public method on CDConfiguration object.
			Method method = cdconfig.getClass().getMethod(cdmethod);
			Object obj = method.invoke(cdconfig);

			// if the value is not null return it.
			if (obj != null) {
				inheritedMethod =  (String) obj;
			} else { // else visit the cdconfig extended.
				if (cdconfig.getExtends() == null)
					return inheritedMethod; // else return a empty string

				// Looks up the parent by its extends text; an unknown parent id gives null, which
				// the recursive call treats as the end of the chain.
				CDConfiguration cdextends = configurations.get(cdconfig.getExtends().toString());
				// A cycle in extends recurses until the stack overflows.
				return inheritOnce(cdextends, cdmethod); // try to find a value (recursive call).
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return inheritedMethod;
	}

	/**
	 * Obtains the value from a "leaf" element of a xml file. The method is
	 * recursive, which means that it's based on hierarchy and will retrieve all
	 * values of the method. This method will perform an automatic abstraction
	 * of some CD Objects to take care of the inherit attribute.
	 * 
	 * @param cdconfig
	 *            The cdconfig that probably is a extended version.
	 * @param cdmethod
	 *            The method of CDConfiguration that will be called on the fly.
	 * @return The value found on the xml.
	 */
	private Object inherit(CDConfiguration cdconfig, String cdmethod) {
		// A method returning null yields null here, not this placeholder object.
		Object object = new Object();
		if (cdconfig == null) // a parent id that no file defines
			return null;

		try {
			// extract the method of cdconfig object.
			Method method = cdconfig.getClass().getMethod(cdmethod);
			object = method.invoke(cdconfig);

			// if not empty and it belongs to a extended configuration
			if (object != null && cdconfig.getExtends() != null) {
				
				// extract the same values from the root extended (recursive).
				Object extobject = inherit(configurations.get(cdconfig.getExtends().toString()), cdmethod);
				
				// now verifies if the object is a cdFilter and is at the same time of both configurations (cdconfig and cdconfig.extends)
 				if (object instanceof CDFilter && extobject instanceof CDFilter) { 					
 					// evaluates if values of extended must be inherited.
 					if (((CDFilter) object).getInherit().equals(CDFilter.INHERIT)) {					 
						// fill missing statistics.
						List<String> cdStatistics = ((CDFilter) object).getStatistics();
						List<String> statistics = ((CDFilter) extobject).getStatistics();
						for (String s : statistics) {
							if (!cdStatistics.contains(s))
								cdStatistics.add(s);
						}						
						// The child filter list is changed in place, so the parsed CDFilter itself
						// keeps the merged ids.
						return object;
					} 
				} 		 
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Obtains the value from a "leaf" element of a xml file. The method is
	 * recursive, which means that it's based on hierarchy and will retrieve all
	 * values of the method. This method will perform an automatic abstraction
	 * of some CD Objects to take care of the inherit attribute.
	 * 
	 * @param cdconfig
	 *            The cdconfig that probably is a extended version.
	 * @param cdmethod
	 *            The method of CDConfiguration that will be called on the fly.
	 * @return The value found on the xml.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> inheritAdd(CDConfiguration cdconfig, String cdmethod) {		
		HashMap<String, Object> objects = new HashMap<String, Object>();
		if (cdconfig == null) // a parent id that no file defines
			return objects;
		try {
			// extract the method of cdconfig object.
			Method method = cdconfig.getClass().getMethod(cdmethod);
			Object obj = method.invoke(cdconfig);

			if (obj != null && obj instanceof Map) { // if not null extracts the map.
				// The returned map is the configuration's own map, so parent entries are written
				// into the parsed child and stay there for later calls.
				objects = (HashMap<String, Object>) obj;
				if (cdconfig.getExtends() != null) { // if cdconig has a parent
					
					// extract the same values from the root extended (recursive).
					HashMap<String, Object> extobjects = inheritAdd(configurations.get(cdconfig.getExtends().toString()), cdmethod);

					// for each value from the root extended
					for (Entry<String, Object> entry : extobjects.entrySet()) {

						Object cdObject = objects.get(entry.getKey());
						// if doesn't exists
						if (!objects.containsKey(entry.getKey())) {
							objects.put(entry.getKey(), entry.getValue()); // adds it
						} else if (entry.getValue() instanceof CDTable
								&& cdObject instanceof CDTable) {

							// evaluates if values of extended must be inherited.
							if (((CDTable) cdObject).getInherit().equals(CDFilter.INHERIT)) {								 

								// fill missing statistics.
								List<String> cdStatistics = ((CDTable) cdObject).getStatistics();
								List<String> statistics = ((CDTable) entry.getValue()).getStatistics();
								for (String s : statistics) {
									if (!cdStatistics.contains(s))
										cdStatistics.add(s);
								}								
							} 
						}
					}
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return objects;
	}

	/**
	 * Walks the xml file and populates the configurations collection.
	 * 
	 * @param entryPath
	 *            The path of the xml file to be parsed to create a CD object
	 *            configuration.
	 */
	private void populateConfigurations(String entryPath) throws ConfigurationException {
		try {
			CDConfiguration configuration = (CDConfiguration) digester.parse(DataCollectionPlugin
					.getDefault().getBundle().getResource(entryPath));
			
			// Entries are keyed by getId; a later file with the same id replaces the earlier one. A
			// file whose root is not configuration gives null and is skipped.
			if (configuration != null)
				configurations.put(configuration.getId(), configuration);
			
		} catch (SAXException saxException) {
			throw new ConfigurationException(saxException.getMessage(), saxException);
		} catch (IOException ioException) {
			throw new ConfigurationException(ioException.getMessage(), ioException);
		}
	}
}
