/*
 * Keeps at most one config DTO per ConfigDTOEnum, keyed by the enum's long code. Putting again for
 * the same enum replaces the earlier DTO, and getConfig returns null for an enum never put.
 */
package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * IConfigDTO管理器
 */
public class ConfigDTOManager implements Serializable {

    private static final long serialVersionUID = -1714949783729802637L;

    /**
     * long：编码
     */
    private final Map<Long, AbstractConfigDTO> configDTOMap = new HashMap<>(8);

    /**
     * 基于枚举ConfigDTOEnum获取对应DTO
     */
    public IConfigDTO getConfig(ConfigDTOEnum configDTOEnum) {
        // The stored AbstractConfigDTO comes back typed as IConfigDTO, so callers must cast to
        // reach its getters.
        return configDTOMap.get(configDTOEnum.getLongCode());
    }

    /**
     * 基于枚举ConfigDTOEnum添加对应DTO
     */
    public ConfigDTOManager putConfig(ConfigDTOEnum configDTOEnum, AbstractConfigDTO configDTO) {
        configDTOMap.put(configDTOEnum.getLongCode(), configDTO);
        // Returning the manager lets several putConfig calls be chained.
        return this;
    }
}
