/*
 * Empty engine service subclass, created reflectively through
 * EngineServiceFactory.getParseEngineService.
 */
package kd.fi.pa.engine.service;

public class ParseEngineService extends AbstractEngineService {
}
