/*
 * Base business DTO that keeps the ConfigDTOManager given at construction and hands it to
 * subclasses. Its own initBusiness does nothing, so each subclass does its own setup.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

public class AbstractBusinessDTO implements IBusinessDTO {

    /**
     * 系统参数
     */
    private final ConfigDTOManager configDTOManager;

    public AbstractBusinessDTO(ConfigDTOManager configDTOManager) {
        this.configDTOManager = configDTOManager;
    }

    @Override
    public void initBusiness() {

    }

    public ConfigDTOManager getConfigDTOManager() {
        return configDTOManager;
    }
}
