/*
 * Builds the ORM query inputs that feed an algorithm node with the engine-table rows a small-cycle
 * derivation rule reads. buildAlgoX takes the column list from getFields, which joins the model
 * fields with extra fields chosen by the rule's derivation mode. It then builds one base filter
 * from fixed status conditions, the model's period and account dimensions and the rule's sender
 * conditions, and has a helper split that filter by organization into several inputs. The rule and
 * analysis model are fixed at construction. The filter helpers return nothing, so they add their
 * conditions to the QFilter they are passed.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PAFilterHelper;

// fi pa 提数-小循环提数规则
public class DerivationSenderBuildExecutor {
    private static final Log logger = LogFactory.getLog(DerivationSenderBuildExecutor.class);
    /**
     * Source name passed to every OrmInput this class creates.
     */
    private static final String ALGO = DerivationSenderBuildExecutor.class.getName();
    private final DerivationRule derivationRule;
    private final DynamicObject analysisModel;

    public DerivationSenderBuildExecutor(DerivationRule derivationRule, DynamicObject analysisModel) {
        this.derivationRule = derivationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * 构造算法节点的输入
     *
     * @param derivationBusinessDTO 含模型信息，小循环提数规则
     * @param execConfig      日志
     */
    public OrmInput[] buildAlgoX(DerivationBusinessDTO derivationBusinessDTO, LogConfigDTO execConfig) {
        // Entity name is derived from the model's tablenumber, so every input queries the same
        // engine table.
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = this.getFields();
        // Holds the status, period, account and sender conditions, with no organization condition
        // yet.
        QFilter excludeOrgQFilter = this.getQFilterExcludeOrg(execConfig);
        logger.info(String.format("[FI-PA]DerivationSenderBuildExecutor BuildAlgoX success! entityNumber:%s, fields:%s, qFilter:%s", entityNumber, fields, excludeOrgQFilter));
        // 不含组织维度的filter，按组织分割
        int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
        String orgDimNumber = derivationBusinessDTO.getModelConfigDTO().getOrgDimNumber();
        // The helper gets the base filter, the org dimension number, all org ids from the config
        // and the cap; one OrmInput is made per filter it returns, so the input count follows how
        // it splits the org ids.
        QFilter[] includeOrgQFilters = PAFilterHelper.splitQFilters(excludeOrgQFilter, orgDimNumber, execConfig.getOrgIds().toArray(new Long[0]), maxOrgInputCount);

        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for (QFilter qFilter : includeOrgQFilters) {
            // All inputs share entity and field list and differ only in their filter, converted to
            // the array form OrmInput takes.
            ormInputList.add(new OrmInput(ALGO, entityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * 通过分录获取字段
     *
     * @return 引擎表字段，逗号分隔
     */
    private String getFields() {
        // modelFieldList + extraFieldList
        Set<String> fieldSet = new HashSet<>();
        // A set is used so a field that is both a model field and a rule extra is selected once;
        // HashSet gives no fixed column order in the joined string.
        List<String> modelFieldList = ModelUtil.getModelFieldList(analysisModel);
        fieldSet.addAll(modelFieldList);

        List<String> extraFieldList = new ArrayList<>();
        String derivationMode = derivationRule.getDerivationMode();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_TABLE: {
                // 获取映射表源端字段
                DynamicObjectCollection sourceEntryEntity = derivationRule.getMtSourceEntryEntity();
                for (DynamicObject dy : sourceEntryEntity) {
                    DynamicObject sourceDy = dy.getDynamicObject("mt_source");
                    String type = sourceDy.getString("dimensiontype");
                    String number = sourceDy.getString("number");
                    String mtSourceFieldNumber = dy.getString("mt_sourcefield_number");
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
                    // Only database and assistant-data dimension types contribute a column;
                    // entries of any other type are skipped.
                    if (DimensionTypeEnum.DATABASE != dimensionTypeEnum && DimensionTypeEnum.ASSISTANTDATA != dimensionTypeEnum)
                        continue;
                    // For example, dimension number customer with field name gives customer.name,
                    // which is then turned into the engine-table alias.
                    String sourceField = number + "." + mtSourceFieldNumber;
                    String sourceFieldFormat = FieldUtil.modelFormatAlias(sourceField);
                    extraFieldList.add(sourceFieldFormat);
                }
                // 获取映射表目标端字段
                DynamicObjectCollection targetEntryEntity = derivationRule.getMtTargetEntryEntity();
                // Same rule as the source side: only database and assistant-data dimensions add
                // their target field.
                for (DynamicObject dy : targetEntryEntity) {
                    DynamicObject targetDy = dy.getDynamicObject("mt_target");
                    String type = targetDy.getString("dimensiontype");
                    String number = targetDy.getString("number");
                    String mtTargetFieldNumber = dy.getString("mt_targetfield_number");
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
                    if (DimensionTypeEnum.DATABASE != dimensionTypeEnum && DimensionTypeEnum.ASSISTANTDATA != dimensionTypeEnum)
                        continue;
                    String targetField = number + "." + mtTargetFieldNumber;
                    String targetFieldFormat = FieldUtil.modelFormatAlias(targetField);
                    extraFieldList.add(targetFieldFormat);
                }
                break;
            }
            // Custom derivation reads every dimension field of the model plus the primary-key
            // field of each dimension's base data.
            case DERIVATION_CUSTOM:
                // 获取维度字段
                Set<String> dimFieldSet = PAAnalysisModelHelper.getDimFieldSet(analysisModel.getLong("id"));
                extraFieldList.addAll(dimFieldSet);
                // 获取维度基础资料pk字段
                Set<String> dimPKFieldSet = PAAnalysisModelHelper.getDimPkFieldSet(dimFieldSet);
                extraFieldList.addAll(dimPKFieldSet);
                break;
            // Any other mode adds no extras, leaving only the model fields.
            default:

                break;
        }

        fieldSet.addAll(extraFieldList);

        return String.join(",", fieldSet);
    }

    /**
     * 不含组织维度的qFilter
     *
     * @param execConfig 日志
     * @return 引擎表查询条件
     */
    private QFilter getQFilterExcludeOrg(LogConfigDTO execConfig) {
        // Only source-status rows that have been collected and belong to the actual situation are
        // read.
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", OperationStatusEnum.USED.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));

        // Model dimension conditions are added first, then one condition per sender entry, all
        // into the same filter.
        this.processQFilterByDimEntryExcludeOrg(qFilter, execConfig);
        this.processQFilterBySenderEntry(qFilter);
        return qFilter;
    }

    /**
     * 通过模型的维度分录 必要维度填充 qFilter
     *
     * @param qFilter            filter 传入使用处
     * @param execConfig 请求参数对象
     */
    private void processQFilterByDimEntryExcludeOrg(QFilter qFilter, LogConfigDTO execConfig) {
        DynamicObjectCollection senderEntry = derivationRule.getSendEntryEntity();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        //判断科目维度是否存在
        boolean sendDimContainsAccount = false;
        // Only the first dimension marked as the account necessity is checked against the sender
        // dimensions.
        DynamicObject accountDynamicObject = dimensionEntry.stream()
                .filter(dy -> StringUtils.equals(DimensionNecessityEnum.ACCOUNT.getCode(), dy.getString("necessity_dim")))
                .findFirst().orElse(null);
        // With no account dimension, the flag stays false, and no dimension reaches the ACCOUNT
        // case below either.
        if (accountDynamicObject != null) {
            String accountNumber = accountDynamicObject.getDynamicObject("dimension").getString("number");
            // The flag becomes true if any sender entry targets the same dimension number as the
            // account dimension.
            for (DynamicObject sendDynamicObject : senderEntry) {
                if (StringUtils.equals(accountNumber, sendDynamicObject.getDynamicObject("senddimension").getString("number")))
                    sendDimContainsAccount = true;
            }
        }
        Long periodId = execConfig.getPeriod();
        Set<Long> accountIdSet = execConfig.getAccountIdSet();
        Date startDate = execConfig.getStartDate();
        Date endDate = execConfig.getEndDate();

        for (DynamicObject dim : dimensionEntry) {
            String number = dim.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            // Dimensions without a recognised necessity code add no condition.
            if (necessityEnum == null) {
                continue;
            }
            switch (necessityEnum) {
                case PERIOD:
                    // Without a period id the rows are limited by the start and end dates; with
                    // one, the period dimension must equal that id.
                    if (Objects.isNull(periodId)) {
                        // 期间维度, 起止日期在期间维度段范围内或与期间维度段有交集
                        PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                    } else {
                        PAExecutorHelper.processCommonFilter(qFilter, number, periodId);
                    }
                    break;
                case ACCOUNT:
                    // 科目维度, 将计算范围包含的科目找出, 添加 filter
                    // 发送维度中包含科目维度，则不处理
                    if (!sendDimContainsAccount)
                        PAExecutorHelper.processCommonFilter(qFilter, number, accountIdSet);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 通过模型发送方案分录填充 qFilter
     *
     * @param qFilter filter 传入使用处
     */
    private void processQFilterBySenderEntry(QFilter qFilter) {
        DynamicObjectCollection senderEntry = derivationRule.getSendEntryEntity();
        for (DynamicObject sendDynamicObject : senderEntry) {
            String number = sendDynamicObject.getString("senddimension.number");
            String type = sendDynamicObject.getString("senddimension.dimensiontype");
            String sendCondition = sendDynamicObject.getString("combofield");
            String text = sendDynamicObject.getString("dimensiontext_tag");
            String baseEntityId = sendDynamicObject.getString("dimensiontype_basedata");
            String value = "";
            // The value is built from the entry's text tag only for IN and NOT_IN; every other
            // condition passes the initial value to getDimQFilter.
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(sendCondition);
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN)
                value = ModelUtil.getDimValue(type, text);
            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, sendCondition, value);
            // Sender conditions are ANDed, so a row must meet all of them.
            qFilter.and(dimQFilter);
        }
    }
}
