/*
 * Empty base class implementing IEngineService; the engine service classes shown here extend it.
 */
package kd.fi.pa.engine.service;

public class AbstractEngineService implements IEngineService {
}
