/*
 * Builds the inputs a derivation job reads: sender ORM inputs and one receiver ORM input from
 * build executors, and one ORM input per target entry of the derivation rule that reads member
 * values of that entry's dimension. All three are built once in the constructor and exposed by
 * getters. The dimension array lines up by position with the rule's target entries. A slot is null
 * when its entry is null or its dimension type is neither base data nor assistant data, and the
 * whole array is null when the rule has no target entries.
 */
package kd.fi.pa.enginealgox.model.job;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.engine.executor.DerivationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.DerivationSenderBuildExecutor;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;

public class DerivationJobDTO {

    /**
     * The class name, passed as the first OrmInput argument of every dimension input built here.
     */
    private static final String ALGO_KEY = DerivationJobDTO.class.getName();
    private final OrmInput[] senderOrmInputs;
    private final OrmInput receiverOrmInput;
    /**
     * One slot per entry of the rule's target entry collection, in the same order, and possibly
     * null as a whole.
     */
    private final OrmInput[] dimensionOrmInput;


    public DerivationJobDTO(DerivationBusinessDTO derivationBusinessDTO) {
        this.senderOrmInputs = buildSender(derivationBusinessDTO);
        this.receiverOrmInput = buildReceiver(derivationBusinessDTO);
        this.dimensionOrmInput = buildDimension(derivationBusinessDTO);
    }

    private OrmInput[] buildSender(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();
        DerivationSenderBuildExecutor senderBuildExecutor = new DerivationSenderBuildExecutor(derivationRuleConfigDTO.getDerivationRule(), modelConfigDTO.getAnalysisModel());
        return senderBuildExecutor.buildAlgoX(derivationBusinessDTO, logConfigDTO);
    }

    /**
     * Unlike the sender build, the receiver executor gets no log config and yields a single input
     * rather than an array.
     */
    private OrmInput buildReceiver(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        DerivationReceiverBuildExecutor receiverBuildExecutor = new DerivationReceiverBuildExecutor(derivationRuleConfigDTO.getDerivationRule(), modelConfigDTO.getAnalysisModel());
        return receiverBuildExecutor.buildAlgoX();
    }

    private OrmInput[] buildDimension(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        DerivationRule derivationRule = derivationRuleConfigDTO.getDerivationRule();
        DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
        // An empty collection gives null, not a zero-length array, so callers of
        // getDimensionOrmInput must check for null.
        if (mtTargetEntryEntity.isEmpty()) {
            return null;
        }
        OrmInput[] dimensionInput = new OrmInput[mtTargetEntryEntity.size()];
        int index = 0;
        for (DynamicObject dy : mtTargetEntryEntity) {
            // A null entry still takes its slot, so later entries stay at the index of their
            // entry.
            if (dy == null) {
                dimensionInput[index++] = null;
                continue;
            }
            // The dimension number and its type both come from the entry's referenced dimension
            // object under the field "mt_target".
            String number = dy.getDynamicObject("mt_target").getString("number");
            String dimensionType = dy.getDynamicObject("mt_target").getString("dimensiontype");
            // 指标成员字段编码
            String targetField = dy.getString("mt_targetfield_number");
            // Qualifies the member field with the dimension number, e.g. dimension "D1" with field
            // "name" gives "D1.name"; FieldUtil then turns this into both the alias of the code
            // column and the alias of the value column.
            String newTargetField = number + '.' + targetField;
            String targetAlias = FieldUtil.dimFormat(newTargetField);
            // 成员字段编码字段
            String targetFieldFormat = FieldUtil.alias(targetField, targetAlias);
            // 成员字段真实主键字段
            String targetFieldValueFormat = FieldUtil.dimValueFormatAlias(newTargetField);
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // Base-data dimensions read from the entity named in the entry's
            // "mt_m_fieldtype_basedata" field, selecting the aliased code column and the value
            // column.
            if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) {
                String baseDataEntityNumber = dy.getString("mt_m_fieldtype_basedata");
                String selectFields = String.join(",", targetFieldFormat, targetFieldValueFormat);
                QFilter[] qFilters;
                // The "enable = 1" filter is added only when that entity has an "enable" field;
                // otherwise no filter is set and every row of the entity is read.
                if (ModelUtil.isExistField(baseDataEntityNumber, "enable")) {
                    qFilters = new QFilter[]{new QFilter("enable", "=", "1")};
                } else {
                    qFilters = new QFilter[0];
                }
                dimensionInput[index] = new OrmInput(ALGO_KEY, baseDataEntityNumber, selectFields, qFilters);
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum) {
                // Assistant-data dimensions always read the assistant data detail entity, limited
                // to enabled rows of the group whose number is in "mt_m_fieldtype_assistant".
                String assistantGroupNumber = dy.getString("mt_m_fieldtype_assistant");
                String assistantEntityNumber = "bos_assistantdata_detail";
                String selectFields = String.join(",", targetFieldFormat, targetFieldValueFormat);
                QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("group.number", "=", assistantGroupNumber)};
                dimensionInput[index] = new OrmInput(ALGO_KEY, assistantEntityNumber, selectFields, qFilters);
            } else {
                // Any other dimension type, including one DimensionTypeEnum does not recognise,
                // leaves a null slot.
                dimensionInput[index] = null;
            }
            // Non-null entries advance the index here after every branch, while null entries
            // advance it at their own assignment above, so each entry moves it exactly once.
            index++;
        }
        return dimensionInput;
    }

    public OrmInput[] getSenderOrmInputs() {
        return senderOrmInputs;
    }

    public OrmInput getReceiverOrmInput() {
        return receiverOrmInput;
    }

    public OrmInput[] getDimensionOrmInput() {
        return dimensionOrmInput;
    }
}
