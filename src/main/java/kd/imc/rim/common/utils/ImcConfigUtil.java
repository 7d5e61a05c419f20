/*
 * Reads and writes rows of the invsm_param_configuration entity grouped by config type, and keeps
 * each type's key/value pairs as one JSON string in CacheHelper under the type name. The map
 * getters read that cache first. On a miss they fall back to putCache(String), which loads every
 * row of the type, strips the "type_" prefix from the keys and caches the result. The
 * three-argument putCache saves a single row and then drops the type's cache entry, so the next
 * read reloads the type from the database.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;

/**
 * 系统配置缓存
 */
public class ImcConfigUtil {
	
	private static final String CONFIG_FIELD_TYPE = "config_type";
	private static final String CONFIG_FIELD_KEY = "config_key";
	private static final String CONFIG_FIELD_VALUE = "config_value";
	
	/**
	 * Comma-joined field list passed to both load calls, so only these three columns are fetched.
	 */
	private static final String CONFIG_FIELDS = CONFIG_FIELD_TYPE + "," + CONFIG_FIELD_KEY + "," + CONFIG_FIELD_VALUE;
	
	private static Log logger = LogFactory.getLog(ImcConfigUtil.class);

	/**
	 * 删除缓存
	 * 
	 */
	public static void removeCache(String configType) {
		// 删除缓存
		CacheHelper.remove(configType);

	}

	/**
	 * 获取配置值
	 */
	public static Map<String, String> getValue(String configType) {
		// 首先从缓存获取
		String configCache = CacheHelper.get(configType, true);
		// A type with no rows is cached as "{}", which is not empty. It deserializes to an empty
		// map here, so the database is not queried again until the entry expires.
		if (StringUtils.isNotEmpty(configCache)) {
			Map<String, String> map = new HashMap<>();
			// The new HashMap only supplies a class for deserialization and is replaced by the
			// parsed result.
			map = (Map<String, String>) SerializationUtils.fromJsonString(configCache, map.getClass());
			return map;
		} else {
			// 查询数据库,并更新缓存
			return putCache(configType);
		}
	}

	/**
	 * 根据配置类型，和key，获取值，如果值不存在，取默认值
	 * 
	 * @param configType
	 * @param configKey
	 * @param defaultValue
	 * @return
	 */
	public static String getValue(String configType, String configKey, String defaultValue) {
		Map<String, String> map = getValue(configType);
		if (null == map) {
			return defaultValue;
		}

		String value = map.get(configKey);
		// Empty strings count as missing, so a stored "" still yields defaultValue.
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		} else {
			return value;
		}
	}

	/**
	 * 根据map,获取Key对应的Value,如果没有,取默认值
	 * 
	 * @param config
	 * @param configType
	 * @param defaultValue
	 * @return
	 */
	public static String getValue(Map<String, String> config, String configType, String defaultValue) {
		if (null == config) {
			return defaultValue;
		}

		String value = config.get(configType);
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		} else {
			return value;
		}
	}

	/**
	 * 兼容老的配置
	 * @param configEnum
	 * @return
	 */
	public static String getValue(ImcConfigEnum configEnum) {
		Map<String, String> map = ImcConfigUtil.getValue(configEnum.getConfigType());
		String val = map.get(configEnum.getConfigKey());
		// Only null counts as missing here. An empty string stored for the key is returned as is,
		// unlike in the three-argument getValue.
		if (val != null) {
			return val;
		}
		// The second lookup uses the prefixed form "type_key". A null here falls back to the
		// enum's default value.
		val = map.get(configEnum.getConfigType()+"_"+configEnum.getConfigKey());
		if (val == null) {
			return configEnum.getDefalutValue();
		}
		logger.info("{}-{}", configEnum.getConfigKey(), val);
		return val;
	}

	/**
	 * 兼容老的配置
	 * @param configType
	 * @param configKey
	 * @return
	 */
	@Deprecated
	public static String getValue(String configType,String configKey) {
		Map<String, String> map = ImcConfigUtil.getValue(configType);
		String val = map.get(configKey);
		if (val != null) {
			return val;
		}
		// Returns null, not a default, when neither form is present.
		val = map.get(configType+"_"+configKey);
		return val;
	}


	/**
	 * 更新缓存
	 * 
	 * @param configType 请求的配置类型
	 * 
	 * @return 该类型下的所有配置项
	 */
	public static Map<String, String> putCache(String configType) {

		// 查询数据库
		QFilter filter = new QFilter(CONFIG_FIELD_TYPE, "=", configType);
		DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration",
				CONFIG_FIELDS, new QFilter[]{filter});

		// 生成配置项的key和value哈希表
		Map<String, String> map = new HashMap<>(collection.length);
		// Keys starting with "type_" are stored without that prefix, and other keys keep their
		// name. Example: type "a" with key "a_b" is stored as "b".
		String start = configType+"_";
		for (DynamicObject obj : collection) {
			String type = obj.getString(CONFIG_FIELD_KEY);
			if (type.startsWith(start)) {
				map.put(type.replace(start, ""), obj.getString(CONFIG_FIELD_VALUE));
			}else {
				map.put(type, obj.getString(CONFIG_FIELD_VALUE));
			}
		}

		// 序列化并存入缓存
		if (!map.isEmpty()) {
			String cacheStr = SerializationUtils.toJsonString(map);
			CacheHelper.put(configType, cacheStr, 60 * 60 * 24);
		} else {
			CacheHelper.put(configType, "{}", 60 * 60);
		}

		return map;
	}

	/**
	 * 保存配置数据
	 * 
	 * @param configType
	 * @param configKey
	 * @param configValue
	 */
	public static void putCache(String configType, String configKey, String configValue) {

		QFilter typefilter = new QFilter(CONFIG_FIELD_TYPE, "=", configType);
		QFilter keyfilter = new QFilter(CONFIG_FIELD_KEY, "=", configKey);
		DynamicObject collect = BusinessDataServiceHelper.loadSingle("invsm_param_configuration",
                CONFIG_FIELDS, new QFilter[]{typefilter, keyfilter});

		// If no row exists for this type and key, a new one is created with both fields. Otherwise
		// only the value of the existing row changes.
		if (collect == null) {
			collect = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
			collect.set(CONFIG_FIELD_TYPE, configType);
			collect.set(CONFIG_FIELD_KEY, configKey);
		}

		collect.set(CONFIG_FIELD_VALUE, configValue);

		SaveServiceHelper.save(new DynamicObject[] { collect });

		// Dropping the cache after the save makes the next getValue reload the type with the new
		// value. Removing it before the save would let a read in between recache the old value.
		removeCache(configType);
	}

}
