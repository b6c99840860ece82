package kd.fi.pa.engine.model;

/**
 * 调整规则：数据调整单(pa_dataadjust)的id
 */
public class AdjustRule extends AbstractRule {

    private static final long serialVersionUID = 4290710870434713386L;

    /**
     * 调整单id
     */
    private Long id;

    /**
     * Each call returns a new rule, so the cached factory instance is never filled.
     */
    @Override
    public AdjustRule createModel(Long id) {
        // The instance this is called on is left unchanged, so callers must use the returned rule.
        AdjustRule adjustRule = new AdjustRule();
        adjustRule.id = id;
        return adjustRule;
    }

    public Long getId() {
        return id;
    }
}
