/*
 * Builds the column and common-filter configuration for invoice list views and turns column
 * settings into platform list-column objects. A user's saved export settings in rim_export_config
 * come first, but only when the file name contains "_export". Otherwise the config is parsed from
 * the classpath resource invoice_list/<fileName>.xml, whose text is held in CacheHelper. The
 * parsed config is then handed to the InvoiceQueryEkService, which returns the final one. Parsing
 * picks a ListMeta element by id, following its ref, and optionally merges published custom
 * settings from rim_query_config. It then reads Items into ColumnConfig entries and CommonFilters
 * into filter columns, and createListColumn maps each ColumnConfig to a list column.
 */
package kd.imc.rim.common.invoice.query.config;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ListConfigUtil {

	private static Log LOGGER = LogFactory.getLog(ListConfigUtil.class);

	/**
	 * Generated once when the class loads and prefixed to every cache key this class reads, writes
	 * or removes, so the key for a file is uuid + fileName.
	 */
	private static String uuid = UUID.randomUUIDZero();

	public static List<IListColumn> getListColumn(String fileName, String listMetaId) {
		ListConfig config = getListConfig(fileName, listMetaId);
		return getListColumn(config);
	}

	/**
	 * Builds one list column per configured column in config order, skipping any whose field key
	 * appears in hideList; a null hideList hides nothing. Returns null, not an empty list, when
	 * config is null or has no columns, so callers must check for null.
	 */
	public static List<IListColumn> getListColumn(ListConfig config, List<String> hideList) {
		if (config != null && CollectionUtils.isNotEmpty(config.getListColumn())) {
			List<ColumnConfig> listColumn = config.getListColumn();
			List<IListColumn> list = new ArrayList<>(16);
			for (ColumnConfig column : listColumn) {
				if (null != hideList && hideList.contains(column.getFieldKey())) {
					continue;
				}
				list.add(createListColumn(column));
			}
			return list;
		}
		return null;
	}

	public static List<IListColumn> getListColumn(ListConfig config) {
		return getListColumn(config, null);
	}

	/**
	 * Resolution order: the user's saved export config wins; if there is none, the XML default
	 * config; and if that is null (no matching ListMeta or a parse failure), an empty ListConfig,
	 * so this method never returns null.
	 */
	public static ListConfig getListConfig(String fileName, String listMetaId, Long userId) {
		ListConfig config = getExportConfigFromDb(fileName, listMetaId, userId);
		if (config != null) {
			return config;
		}
		config = getListDefConfig(fileName, listMetaId);
		if (config == null) {
			config = new ListConfig();
		}
		return config;
	}

	public static ListConfig getListConfig(String fileName, String listMetaId) {
		// The request's user id string is converted with Long.valueOf, which throws
		// NumberFormatException if it is not numeric.
		String userId = RequestContext.get().getUserId();
		return getListConfig(fileName, listMetaId, Long.valueOf(userId));
	}

	public static ListConfig getListDefConfig(String fileName, String listMetaId) {
		return getListDefConfig(fileName, listMetaId, true);
	}

	public static ListConfig getListDefConfig(String fileName, String listMetaId, boolean includeCustom) {
		if (StringUtils.isEmpty(fileName)) {
			return new ListConfig();
		}
		// Content comes from the cache or, when absent, from the classpath file, which loadFile
		// also puts into the cache.
		String key = uuid + fileName;
		CacheHelper.remove(key);
		String content = CacheHelper.get(key);
		if (content == null) {
			content = loadFile(fileName);
		}

		InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();

		// When no XML file exists, the extension service alone supplies the config, given a null
		// base config.
		if (content == null) {
			return ekService.getListConfig(fileName, listMetaId, null);
		}
		try (ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes("utf-8"));) {
			SAXReader sax = new SAXReader();
			// external entities and DTDs are not resolved
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = sax.read(in);
			Element root = document.getRootElement();
			// Only direct ListMeta children of the root are searched; when none has the requested
			// id, getElement returns null and so does this method.
			List<Element> listMeta = root.elements("ListMeta");
			Element metaElement = getElement(listMetaId, listMeta);
			if (metaElement == null) {
				return null;
			}
			ListConfig baseConfig = new ListConfig();
			// Custom settings are loaded into the same base config before items and filters; with
			// includeCustom false, customColumns and customFilters stay unset.
			if (includeCustom) {
				loadCustomConfig(baseConfig, fileName, listMetaId);
			}
			loadItems(metaElement, baseConfig, fileName, listMetaId);
			loadCommonFilters(metaElement, baseConfig, fileName, listMetaId);

			// The extension service receives the fully built base config, and its result, not
			// baseConfig itself, is returned.
			return ekService.getListConfig(fileName, listMetaId, baseConfig);
		} catch (Exception e) {
			LOGGER.error(String.format("解析文件[%s]失败", fileName), e);
		}
		return null;
	}

	/**
	 * Finds the ListMeta whose id equals listMetaId and follows its ref attribute to another
	 * ListMeta id when present. Because the map is filled while iterating, a ref to an earlier
	 * element resolves at once, and a ref to a later one resolves after the loop. Example:
	 * elements [b(ref=a), a] with id b: the map lacks a at b, so the loop continues, then
	 * map.get("a") returns a. An unknown ref returns the matched element itself, and no match
	 * returns null. listMetaId must not be null.
	 */
	private static Element getElement(String listMetaId, List<Element> listMeta) {
		Map<String, Element> map = new HashMap<String, Element>(listMeta.size());
		String ref = null;
		Element matched = null;
		for (Element element : listMeta) {
			String id = element.attributeValue("id");
			map.put(id, element);

			if (listMetaId.equals(id)) {
				matched = element;
				ref = element.attributeValue("ref");
				if (StringUtils.isEmpty(ref)) {
					return element;
				}
				Element e = map.get(ref);
				if (null != e) {
					return e;
				}
			}
		}
		if (!StringUtils.isEmpty(ref)) {
			Element e = map.get(ref);
			if (null != e) {
				return e;
			}
		}
		return matched;
	}

	/**
	 * Reads each child of CommonFilters as a filter; only elements named CommonFilter or
	 * CommonDate produce a filter column, other names are read and then dropped.
	 */
	private static void loadCommonFilters(Element element, ListConfig listConfig, String fileName, String listMetaId) {
		Element commonFilters = element.element("CommonFilters");
		if (commonFilters != null) {
			List<Element> itemList = commonFilters.elements();

			ListFieldNameSevice nameService = new ListFieldNameSevice();
			Map<String, String> nameMap = nameService.getFileNameMap(fileName, listMetaId);

			for (Element filters : itemList) {
				String type = filters.getName();
				String name = filters.attributeValue("name");
				String fieldId = filters.attributeValue("key");
				// Localized captions come from the name service map: "fname-" + key overrides the
				// filter caption, and "fval-" + key + value overrides an option caption, e.g. key
				// invoice_type with value 1 looks up "fval-invoice_type1".
				String localNameKey = "fname-" + fieldId;
				if (nameMap != null && nameMap.get(localNameKey) != null) {
					name = nameMap.get(localNameKey);
				}
				// Filters restricted by invoiceType to other list metas are skipped.
				if (!canUse(filters, listMetaId)) {
					continue;
				}
				List<Element> items = filters.elements("item");
				List<ComboItem> comboItems = new ArrayList<ComboItem>(16);
				List<Object> defaultValues = new ArrayList<Object>();
				for (Element item : items) {
					String itemVal = item.attributeValue("value");
					ComboItem comboItem = new ComboItem();
					comboItem.setValue(itemVal);

					String localValKey = "fval-" + fieldId + itemVal;
					if (nameMap != null && nameMap.get(localValKey) != null) {
						comboItem.setCaption(new LocaleString(nameMap.get(localValKey)));
					} else {
						comboItem.setCaption(new LocaleString(item.attributeValue("name")));
					}
					// Every option with default="true" is collected as a default, in document
					// order.
					if ("true".equals(item.attributeValue("default"))) {
						defaultValues.add(item.attributeValue("value"));
					}
					comboItems.add(comboItem);
				}
				// Plain filters are multi-select and receive all collected defaults.
				if ("CommonFilter".equals(type)) {
					Boolean multi = Boolean.TRUE;
					CommonFilterColumn filterColumn = new CommonFilterColumn();
					filterColumn.setFieldName(fieldId);
					filterColumn.setCaption(new LocaleString(name));
					filterColumn.setComboItems(comboItems);
					filterColumn.setMulti(multi);
					if (!CollectionUtils.isEmpty(defaultValues)) {
						filterColumn.setDefaultValues(defaultValues);
					}
					listConfig.addFilterColumn(filterColumn);
				}
				if ("CommonDate".equals(type)) {
					Boolean custom = Boolean.TRUE;
					CommonDateFilterColumn filterColumn = new CommonDateFilterColumn();
					filterColumn.setFieldName(fieldId);
					filterColumn.setCaption(new LocaleString(name));
					filterColumn.setComboItems(comboItems);
					filterColumn.setCustom(custom);
					// A date filter keeps only the first default, e.g. defaults [today, month] set
					// only today.
					if (!CollectionUtils.isEmpty(defaultValues)) {
						filterColumn.setDefaultValue(defaultValues.get(0).toString());
					}
					listConfig.addFilterColumn(filterColumn);
				}
			}
		}
	}

	/**
	 * Converts each child of the Items element into a ColumnConfig in document order; the Items
	 * element must exist. seq counts only kept columns, starting at 1, so skipped items leave no
	 * gaps.
	 */
	private static void loadItems(Element element, ListConfig listConfig, String fileName, String listMeta) {
		Element items = element.element("Items");
		List<Element> itemList = items.elements();
		int seq = 1;

		ListFieldNameSevice nameService = new ListFieldNameSevice();
		Map<String, String> nameMap = nameService.getFileNameMap(fileName, listMeta);

		for (Element item : itemList) {
			String type = item.getName();
			String name = item.attributeValue("name");
			String fieldId = item.attributeValue("key");
			// A localized name keyed by the bare field key replaces the XML name attribute.
			if (nameMap != null && nameMap.get(fieldId) != null) {
				name = nameMap.get(fieldId);
			}
			if (!canUse(item, listMeta)) {
				continue;
			}

			// The audit_result column is kept only when the irew_audit_result metadata exists.
			if ("audit_result".equals(fieldId) && !MetadataUtil.exists("irew_audit_result")) {
				continue;
			}

			String format = item.attributeValue("format");
			String hyper = item.attributeValue("hyperlink");
			String visible = item.attributeValue("visible");
			String width = item.attributeValue("width");
			String parentId = item.attributeValue("parentId");
			String textAlign = item.attributeValue("textAlign");
			String encrypt = item.attributeValue("encrypt");
			String refField = item.attributeValue("refField");
			String showStyle = item.attributeValue("showStyle");
			String columnOrderAndFilter = item.attributeValue("columnOrderAndFilter");

			ColumnConfig config = new ColumnConfig();
			config.setColumnType(type);
			config.setName(name);
			config.setFieldKey(fieldId);
			config.setHyperlink("true".equals(hyper));
			config.setWidth(width);
			// Visibility defaults to 11 and becomes 0 only when visible is exactly "false";
			// likewise ordering and filtering stay enabled unless columnOrderAndFilter is exactly
			// "false".
			config.setVisible(11);
			config.setEncrypt("true".equals(encrypt));
			config.setColumnOrderAndFilter(true);
			if ("false".equals(columnOrderAndFilter)) {
				config.setColumnOrderAndFilter(false);
			}
			if ("false".equals(visible)) {
				config.setVisible(0);
			}

			// Date columns without a format get yyyy-MM-dd.
			if ("DateListColumn".equals(type) && StringUtils.isEmpty(format)) {
				format = "yyyy-MM-dd";
			}

			config.setDisplayFormatString(format);
			config.setParentId(parentId);
			config.setTextAlign(textAlign);
			config.setSeq(seq++);
			config.setRefField(refField);

			// showStyle defaults to 1; a non-numeric value makes Integer.parseInt throw and aborts
			// the whole parse.
			config.setShowStyle(1);
			if (StringUtils.isNotEmpty(showStyle)) {
				config.setShowStyle(Integer.parseInt(showStyle));
			}

			listConfig.addListColumn(config);
			// A column with refField is also registered as a reference from its key to that field,
			// and encrypted columns are recorded by field key in the config.
			if (StringUtils.isNotEmpty(refField)) {
				listConfig.addRef(fieldId, refField);
			}
			if (config.isEncrypt()) {
				listConfig.addEncryptField(config.getFieldKey());
			}
		}
	}

	/**
	 * 构造ListColumn
	 */
	public static IListColumn createListColumn(ColumnConfig config) {
		// Picks the column class from the column type string; any unrecognized type, including
		// null, becomes a plain ListColumn. Decimal columns show zero, get summary set to 1 and
		// take the configured format only when one is given.
		AbstractListColumn listColumn = null;

		if ("DynamicTextListColumn".equals(config.getColumnType())) {
			listColumn = new DynamicTextListColumn();
		} else if ("DecimalListColumn".equals(config.getColumnType())) {
			DecimalListColumn decimalListColumn = new DecimalListColumn();
			Boolean showZero = Boolean.TRUE;
			decimalListColumn.setZeroShow(showZero);
			if (StringUtils.isNotEmpty(config.getDisplayFormatString())) {
				decimalListColumn.setDisplayFormatString(config.getDisplayFormatString());
			}
			decimalListColumn.setSummary(1);
			listColumn = decimalListColumn;
		} else if ("DateListColumn".equals(config.getColumnType())) {
			DateListColumn dateColumn = new DateListColumn();
			if (StringUtils.isNotEmpty(config.getDisplayFormatString())) {
				dateColumn.setDisplayFormatString(config.getDisplayFormatString());
			}
			listColumn = dateColumn;
		} else if ("ComboListColumn".equals(config.getColumnType())) {
			ComboListColumn comboColumn = new ComboListColumn();
			comboColumn.setShowStyle(config.getShowStyle());
			listColumn = comboColumn;
		} else {
			listColumn = new ListColumn();
		}

		listColumn.setCaption(new LocaleString(config.getName()));
		listColumn.setClassName("className");
		listColumn.setFieldName(config.getFieldKey());
		listColumn.setHyperlink(false);
		listColumn.setKey(config.getFieldKey());
		// Unset alignment, parent view and width default to left, gridview and 100px.
		if (StringUtils.isNotEmpty(config.getTextAlign())) {
			listColumn.setTextAlign(config.getTextAlign());
		} else {
			listColumn.setTextAlign("left");
		}
		if (StringUtils.isNotEmpty(config.getParentId())) {
			listColumn.setParentViewKey(config.getParentId());
		} else {
			listColumn.setParentViewKey("gridview");
		}
		// The fseq column is marked as the entity sequence column.
		if ("fseq".equals(config.getFieldKey())) {
			listColumn.setSeqColumnType("EntitySeq");
		}
		listColumn.setListFieldKey(config.getFieldKey());
		listColumn.setSeq(config.getSeq());
		listColumn.setFieldName(config.getName());

		if (StringUtils.isNotEmpty(config.getWidth())) {
			listColumn.setWidth(new LocaleString(config.getWidth()));
		} else {
			listColumn.setWidth(new LocaleString("100px"));
		}
		// The hyperlink flag, reset to false above, is replaced here by the configured value.
		listColumn.setHyperlink(config.isHyperlink());
		listColumn.setVisible(config.getVisible());
		listColumn.setColumnOrderAndFilter(config.isColumnOrderAndFilter());
		return listColumn;
	}

	/**
	 * Reads invoice_list/<template>.xml from the classpath as UTF-8 and caches the text for
	 * 24*60*60 under uuid + template. Returns null when the resource is missing or reading fails;
	 * being synchronized, concurrent loads run one at a time.
	 */
	private synchronized static String loadFile(String template) {
		try (InputStream inStream = ListConfigUtil.class.getClassLoader()
				.getResourceAsStream("invoice_list/" + template + ".xml");) {
			if (null == inStream) {
				return null;
			}
			String content = IOUtils.toString(inStream, "utf-8");
			CacheHelper.put(uuid + template, content, 24 * 60 * 60);
			return content;
		} catch (IOException e) {
			LOGGER.error("加载invoice_list/{}.xml失败", template, e);
		}
		return null;
	}

	/**
	 * 从数据库的导出配置中查询导出列表
	 */
	private static ListConfig getExportConfigFromDb(String fileName, String listMetaId, Long userId) {
		// Builds a config from the user's saved export settings. Only file names with "_export" at
		// index 2 or later qualify, and a positive user id is required; e.g. "invoice_export"
		// gives query type "invoice". Rows are filtered by that query type, by invoice type equal
		// to listMetaId and by creator equal to the user.
		if (StringUtils.isEmpty(fileName)) {
			return null;
		}
		int index = fileName.indexOf("_export");
		if (index > 1 && userId != null && userId > 0) {
			String queryType = fileName.substring(0, index);

			QFilter filter1 = new QFilter("query_type", "=", queryType);
			QFilter filter2 = new QFilter("invoice_type", "=", listMetaId);
			QFilter filter3 = new QFilter("creater", "=", userId);

			DynamicObjectCollection collect = QueryServiceHelper.query("rim_export_config",
					"item.entity_key,item.field_key,item.field_name,item.colwidth,item.exportpropkey",
					new QFilter[] { filter1, filter2, filter3 });

			if (CollectionUtils.isEmpty(collect)) {
				return null;
			}

			// Entity metadata is looked up once per entity key; a null lookup is cached too, and
			// its rows are skipped.
			Map<String, MainEntityType> entityTypeMap = new HashMap<String, MainEntityType>(2);
			ListConfig listConfig = new ListConfig();
			int count = 0;
			for (DynamicObject configObject : collect) {
				String entity_key = configObject.getString("item.entity_key");
				if (StringUtils.isEmpty(entity_key)) {
					continue;
				}

				MainEntityType entityType = entityTypeMap.get(entity_key);
				if (entityType == null) {
					entityType = EntityMetadataCache.getDataEntityType(entity_key);
					entityTypeMap.put(entity_key, entityType);
				}

				if (entityType == null) {
					continue;
				}
				// count includes only rows whose entity type resolved; if none did, null is
				// returned so the caller falls back to the XML defaults.
				count++;
				// A row with export property JSON expands into one column per JSON entry and
				// bypasses the single-column path below.
				List<ColumnConfig> baseConfigs = createBaseDataColumn(configObject);
				if (!baseConfigs.isEmpty()) {
					listConfig.getListColumn().addAll(baseConfigs);
					continue;
				}
				ColumnConfig config = new ColumnConfig();
				String fieldKey = null;
				String field = configObject.getString("item.field_key");
				// Fields of entities other than rim_invoice become dynamic text columns keyed
				// "dynamictext_" + field, with the real field kept in refField and combo values
				// copied; decimal fields switch to decimal columns. rim_invoice fields keep their
				// key and take the column type from the property class.
				if (!"rim_invoice".equals(entity_key)) {
					config.setColumnType("DynamicTextListColumn");
					fieldKey = "dynamictext_" + field;
					config.setRefField(field);
					DynamicProperty dynamicProperty = entityType.getProperty(field);
					setValueMap(dynamicProperty, config);
					if (dynamicProperty instanceof DecimalProp) {
						config.setColumnType("DecimalListColumn");
					}
				} else {
					DynamicProperty dynamicProperty = entityType.getProperty(field);
					if (dynamicProperty instanceof ComboProp) {
						config.setColumnType("ComboListColumn");
						setValueMap(dynamicProperty, config);
					} else if (dynamicProperty instanceof DateTimeProp) {
						config.setColumnType("DateListColumn");
					} else if (dynamicProperty instanceof DecimalProp) {
						config.setColumnType("DecimalListColumn");
					} else {
						config.setColumnType("ListColumn");
					}
					fieldKey = configObject.getString("item.field_key");
				}

				String fieldName = configObject.getString("item.field_name");
				config.setName(fieldName);
				config.setFieldKey(fieldKey);
				config.setHyperlink(false);
				// Width is the stored integer colwidth as text, e.g. 120 becomes "120".
				config.setWidth("" + configObject.getInt("item.colwidth"));
				config.setVisible(11);
				listConfig.addListColumn(config);
			}
			if (count > 0) {
				return listConfig;
			}
		}
		return null;
	}

	/**
	 * Parses item.exportpropkey as a JSON object; each entry yields a column keyed field_key + "."
	 * + entry key and captioned by the entry value. For example, field_key supplier with
	 * {"name":"Supplier"} gives supplier.name captioned Supplier. Empty or absent JSON yields an
	 * empty list.
	 */
	private static List<ColumnConfig> createBaseDataColumn(DynamicObject configObject) {
		List<ColumnConfig> list = new ArrayList<ColumnConfig>(4);
		String exportpropkey = configObject.getString("item.exportpropkey");
		if (!StringUtils.isEmpty(exportpropkey)) {
			JSONObject json = JSONObject.parseObject(exportpropkey);
			for (Map.Entry<String, Object> entry : json.entrySet()) {
				ColumnConfig config = new ColumnConfig();
				String entity_key = configObject.getString("item.entity_key");
				if (!"rim_invoice".equals(entity_key)) {
					config.setColumnType("DynamicTextListColumn");
				} else {
					config.setColumnType("ListColumn");
				}
				String fname = configObject.getString("item.field_name");
				String fieldKey = configObject.getString("item.field_key");
				String fkey = fieldKey + '.' + entry.getKey();
				fname = "" + entry.getValue();
				config.setName(fname);
				config.setFieldKey(fkey);
				config.setHyperlink(false);
				config.setWidth("" + configObject.getInt("item.colwidth"));
				config.setVisible(11);
				list.add(config);
			}
		}

		return list;
	}

	/**
	 * Only combo properties get a value map, mapping each option value to its localized name in
	 * option order; other property types leave the config unchanged.
	 */
	private static void setValueMap(DynamicProperty dynamicProperty, ColumnConfig config) {
		if (dynamicProperty instanceof ComboProp) {
			List<ValueMapItem> comboItems = ((ComboProp) dynamicProperty).getComboItems();
			if (comboItems != null) {
				Map<String, String> items = new LinkedHashMap<String, String>(8);
				for (ValueMapItem item : comboItems) {
					items.put(item.getValue(), item.getName().getLocaleValue());
				}
				config.setValueMap(items);
			}
		}
	}

	/**
	 * An element with an invoiceType attribute is usable only when listMetaId is one of its
	 * comma-separated values. Wrapping both sides in commas makes the match whole-token: for
	 * "1,12" and listMetaId "2", ",1,12," does not contain ",2,". With no attribute the element is
	 * usable for every list meta.
	 */
	private static boolean canUse(Element item, String listMetaId) {
		String invoiceType = item.attributeValue("invoiceType");
		if (StringUtils.isNotEmpty(invoiceType)) {
			invoiceType = ',' + invoiceType + ',';
			if (invoiceType.indexOf(',' + listMetaId + ',') < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads published custom settings (billstatus B) for this query type, for either all invoice
	 * types or this one, ordered by invoice type and entry seq. Rows with configtype 2 become
	 * custom columns and rows with configtype 3 custom filters.
	 */
	private static void loadCustomConfig(ListConfig listConfig, String fileName, String listMetaId) {
		try {
			QFilter filter1 = new QFilter("configtype", "in", new String[] { "2", "3" });
			QFilter filter2 = new QFilter("billstatus", "=", "B");
			QFilter filter3 = new QFilter("querytype", "=", fileName);
			QFilter filter4 = new QFilter("invoicetype", "in", new String[] { "all", listMetaId });

			DynamicObjectCollection collect = QueryServiceHelper.query("rim_query_config",
					"invoicetype,configtype,entryentity.itemkey as itemkey,"
							+ "entryentity.itemname as itemname,entryentity.show as show,entryentity.seq as seq",
					new QFilter[] { filter1, filter2, filter3, filter4 }, "invoicetype,entryentity.seq");
			Map<String, Map<String, CustomConfig>> custonConfigMap = new HashMap<String, Map<String, CustomConfig>>(4);
			for (DynamicObject obj : collect) {
				CustomConfig customConfig = new CustomConfig();
				customConfig.setFieldKey(obj.getString("itemkey"));
				customConfig.setName(obj.getString("itemname"));
				customConfig.setShow(obj.getBoolean("show"));
				customConfig.setSeq(obj.getInt("seq"));

				// fseq is forced to seq 0, and fseq, serial_no and currencyid.id are always shown
				// regardless of the stored flag.
				if ("fseq".equals(customConfig.getFieldKey())) {
					customConfig.setSeq(0);
				}

				if ("serial_no".equals(customConfig.getFieldKey()) || "currencyid.id".equals(customConfig.getFieldKey())
						|| "fseq".equals(customConfig.getFieldKey())) {
					customConfig.setShow(true);
				}
				String invoiceType = obj.getString("invoicetype");
				String configtype = obj.getString("configtype");
				// Rows are grouped by configtype + invoicetype, e.g. "2all" or "3" + listMetaId;
				// within a group a repeated field key replaces the earlier entry but keeps its
				// first position.
				Map<String, CustomConfig> map = custonConfigMap.get(configtype + invoiceType);
				if (map == null) {
					map = new LinkedHashMap<String, CustomConfig>(16);
				}
				map.put(customConfig.getFieldKey(), customConfig);
				custonConfigMap.put(configtype + invoiceType, map);
			}

			listConfig.setCustomColumns(getCustomConfig(custonConfigMap, "2", listMetaId));
			listConfig.setCustomFilters(getCustomConfig(custonConfigMap, "3", listMetaId));
		} catch (Exception e) {
			LOGGER.info("加载自定义配置失败");
		}
	}

	/**
	 * The group for the specific invoice type takes precedence over the "all" group and is not
	 * merged with it; returns null when neither exists.
	 */
	private static Map<String, CustomConfig> getCustomConfig(Map<String, Map<String, CustomConfig>> custonConfigMap,
			String configtype, String listMetaId) {
		Map<String, CustomConfig> map = custonConfigMap.get(configtype + listMetaId);
		if (map == null) {
			map = custonConfigMap.get(configtype + "all");
		}
		return map;
	}
}
