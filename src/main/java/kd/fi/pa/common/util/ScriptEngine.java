/*
 * Runs JEXL scripts against a variable context that belongs to the calling thread. getEngine gives
 * each thread its own instance, runScript copies field values into that instance's MapContext and
 * executes the script, and clear empties the context. Compiled scripts are shared across all
 * threads through the static engine's 512-entry cache.
 */
package kd.fi.pa.common.util;

import java.util.Date;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

/**
 * 执行ScriptBuilder生成的脚本（JEXL表达式），每个线程一个实例：
 * runScript将字段值放入本实例的变量中再执行，clear清空变量，编译后的脚本按文本缓存共用
 */
public class ScriptEngine {

    /**
     * With strict(false), an undefined variable evaluates to null instead of raising an error;
     * with silent(false), evaluation failures are thrown to the caller.
     */
    private static final JexlEngine JEXL = new JexlBuilder().cache(512).strict(false).silent(false).create();

    private static final ThreadLocal<ScriptEngine> ENGINE = ThreadLocal.withInitial(ScriptEngine::new);

    private final MapContext context = new MapContext();

    public static ScriptEngine getEngine() {
        return ENGINE.get();
    }

    /**
     * @param vars 字段名 -> 字段值
     * @return 脚本结果（Boolean）
     */
    public Object runScript(String script, Map<String, Object> vars) {
        // Date values are stored as epoch milliseconds so scripts compare them as numbers.
        // Variables are only added or overwritten here, so values left by an earlier run stay
        // visible until clear is called.
        vars.forEach((field, value) -> context.set(ScriptBuilder.variable(field), value instanceof Date ? ((Date) value).getTime() : value));
        return JEXL.createScript(script).execute(context);
    }

    public void clear() {
        context.clear();
    }
}
