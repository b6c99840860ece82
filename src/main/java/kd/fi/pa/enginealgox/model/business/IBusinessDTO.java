/*
 * Declares the initBusiness hook that business DTOs implement to set up their working state.
 */
package kd.fi.pa.enginealgox.model.business;

public interface IBusinessDTO {


    /**
     * 初始化业务参数
     */
    void initBusiness();

}
