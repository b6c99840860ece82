/*
 * Validation rule model that carries only its id.
 */
package kd.fi.pa.engine.model;

/**
 * 校验规则
 *
 *
 */
public class ValidateRule extends AbstractRule {

    private static final long serialVersionUID = -6180979051022764560L;
    /**
     * 校验id
     */
    private Long id;

    /**
     * Returns a new instance holding the given id, and this object's own id is left unchanged.
     */
    @Override
    public ValidateRule createModel(Long id) {
        ValidateRule validateRule = new ValidateRule();
        validateRule.setId(id);
        return validateRule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
