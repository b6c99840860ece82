/*
 * Base config DTO whose initConfig does nothing; subclasses override it.
 */
package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;

/**
 * 配置DTO抽象类
 */
public class AbstractConfigDTO implements IConfigDTO, Serializable {
    
    private static final long serialVersionUID = -8645374669490847990L;
    
    @Override
    public void initConfig() {
        // do nothing
    }
}
