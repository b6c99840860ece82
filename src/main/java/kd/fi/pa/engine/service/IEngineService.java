/*
 * Empty marker interface; EngineServiceFactory casts every instance it creates to this type.
 */
package kd.fi.pa.engine.service;

public interface IEngineService {
}
