/*
 * Builds the ORM inputs that read allocation sender data from the analysis model's data table. A
 * base filter keeps source, collected, actual-situation rows; the model's period and account
 * dimensions and every sender-entry condition are then ANDed onto it, while the organization
 * restriction is left out. buildAlgoX hands that filter, the org dimension number and the
 * execution's org ids to PAFilterHelper.splitQFilters and wraps each returned filter in its own
 * OrmInput, all selecting the same deduplicated model field list.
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
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PAFilterHelper;
import kd.fi.pa.model.impl.PAAnalysisModelModel;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * @Description 分摊发送方构建执行器
 */
public class AllocationSenderBuildExecutor {

    private static final Log logger = LogFactory.getLog(AllocationSenderBuildExecutor.class);

    /**
     * Algorithm key passed to every OrmInput: the fully qualified class name.
     */
    private static final String ALGO = AllocationSenderBuildExecutor.class.getName();

    private final AllocationRule allocationRule;

    private final DynamicObject analysisModel;

    public AllocationSenderBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.analysisModel = analysisModel;
    }

    public OrmInput[] buildAlgoX(AllocationBusinessDTO allocationBusinessDTO, LogConfigDTO execConfig) {

        // The data table entity name is derived from the analysis model's tablenumber through
        // PACommonConstans.buildEntityName.
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = getFields();
        QFilter excludeOrgQFilter = getQFilterExcludeOrg(execConfig);
        logger.info(String.format("[FI-PA] AllocationSenderBuildExecutor BuildAlgoX success! entityNumber:%s, fields:%s, qFilter:%s", entityNumber, fields, excludeOrgQFilter));

        int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
        String orgDimNumber = allocationBusinessDTO.getModelConfigDTO().getOrgDimNumber();
        // The organization restriction is added only here, from the execution's org ids and the
        // custom max org input count, so the base filter must not already filter orgs.
        QFilter[] includeOrgQFilters = PAFilterHelper.splitQFilters(excludeOrgQFilter,
                orgDimNumber,
                execConfig.getOrgIds().toArray(new Long[]{}),
                maxOrgInputCount);

        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for(QFilter qFilter:includeOrgQFilters){
            // Each filter gives one OrmInput, so the returned array has exactly as many entries as
            // splitQFilters returned filters.
            ormInputList.add(new OrmInput(ALGO, entityNumber, fields, qFilter.toArray()));
        }

        return ormInputList.toArray(new OrmInput[]{});
    }

    /***
     *  获取取数的fields字段
     * @return
     */
    private String getFields() {
        //先从分析模型获取字段
        List <String> modelFieldList = ModelUtil.getModelFieldList(analysisModel);
        //字段去重
        Set <String> fieldSet = new HashSet <>( modelFieldList );

        // The HashSet removes duplicate model fields, so the comma-joined field order is
        // unspecified; e.g. fields a, b, a produce two columns in either order.
        return String.join( ",", fieldSet );
    }

    /**
     * @Description 获取排除了归集组织的过滤条件
     * @return kd.bos.orm.query.QFilter
     **/
    private QFilter getQFilterExcludeOrg(LogConfigDTO execConfig) {
        // Every query starts from these three fixed conditions on data status, collect status and
        // situation type before dimension conditions are appended.
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", OperationStatusEnum.USED.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));

        // 根据分析模型维度过滤条件处理
        processQFilterByDimEntryExcludeOrg(qFilter, execConfig);

        // 处理发送方维度过滤条件
        processQFilterBySenderEntry(qFilter);

        return qFilter;
    }

    /***
     * 根据分析模型维度处理查询参数(归集组织不过滤)
     * @param qFilter
     */
    private void processQFilterByDimEntryExcludeOrg(QFilter qFilter, LogConfigDTO execConfig) {
        // 计算日志 发送方维度，分摊计算 分析模型
        DynamicObjectCollection senderEntry = allocationRule.getSenderEntry();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");

        // 发送方分录中科目维度没有填写,此时需用分析模型中科目必填维度过滤
        boolean sendDimContainsAccount = false;
        // Only the first dimension entry marked with the account necessity is considered.
        DynamicObject accountDynamicObject = dimensionEntry.stream()
                .filter(dy -> StringUtils.equals(DimensionNecessityEnum.ACCOUNT.getCode(), dy.getString("necessity_dim")))
                .findFirst()
                .orElse(null);
        if(accountDynamicObject != null){
            String accountNumber = accountDynamicObject.getDynamicObject("dimension").getString("number");
            // The loop does not stop early; the flag becomes true if any sender entry uses the
            // same dimension number as the model's account dimension.
            for(DynamicObject sendDynamicObject : senderEntry){

                if(StringUtils.equals(accountNumber,sendDynamicObject.getDynamicObject("senddimension").getString("number"))){
                    sendDimContainsAccount = true;
                }
            }
        }

        Long periodId = execConfig.getPeriod();
        Set<Long> accountIdSet = execConfig.getAccountIdSet();
        Date startDate = execConfig.getStartDate();
        Date endDate = execConfig.getEndDate();

        for (DynamicObject dim : dimensionEntry) {
            String number = dim.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum( dim.getString( "necessity_dim" ) );
            if (necessityEnum != null) {
                switch (necessityEnum) {
                    case PERIOD:
                        // Without a period id the period dimension is filtered by the start and
                        // end dates; otherwise by the period id alone.
                        if (Objects.isNull(periodId)) {
                            //如果没传入会计期间ID，使用时间段过滤
                            PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                        } else {
                            PAExecutorHelper.processCommonFilter(qFilter, number, periodId);
                        }
                        break;
                    case ACCOUNT:
                        // The execution's account ids are applied only when no sender entry
                        // targets the account dimension, so a sender-side account condition is
                        // used in place of the execution's account ids.
                        if(!sendDimContainsAccount){
                            PAExecutorHelper.processCommonFilter(qFilter, number, accountIdSet);
                        }
                        break;
                    // Every other necessity adds no condition here, and entries whose necessity
                    // maps to no enum are skipped as well.
                    default:
                        //其他维度不作处理
                        break;
                }
            }
        }
    }

    /***
     * 处理计算日志中的参与维度
     * @param qFilter
     */
    private void processQFilterBySenderEntry(QFilter qFilter) {
        DynamicObjectCollection senderEntry = allocationRule.getSenderEntry();
        // The model object is loaded once so each sender dimension can be looked up by its primary
        // key.
        PAAnalysisModelModel paAnalysisModelModel = new PAAnalysisModelModel();
        paAnalysisModelModel.loadFromDynamicObject( analysisModel );
        for (DynamicObject sendDynamicObject : senderEntry) {
            String type = sendDynamicObject.getString( "senddimtype" );
            String number = sendDynamicObject.getDynamicObject( "senddimension" ).getString( "number" );
            String sendCondition = sendDynamicObject.getString( "combofield" );
            String idStr = sendDynamicObject.getString( "dimensionid" );
            String valueStr = sendDynamicObject.getString( "dimensionvalue" );
            String text = sendDynamicObject.getString( "dimensiontext_tag" );
            // Defaults to the sender entry's own base entity; it is overridden below by the
            // dimension source number when the model defines the dimension as DATABASE type with a
            // source.
            String baseEntityId = sendDynamicObject.getString( "sendmatename" );

            PADimensionModel dimensionModel = paAnalysisModelModel.getDim( sendDynamicObject.getDynamicObject( "senddimension" ).getPkValue() );
            if (dimensionModel != null) {
                if (dimensionModel.getDataType() == DimensionTypeEnum.DATABASE) {
                    if (dimensionModel.getSource() != null) {
                        baseEntityId = dimensionModel.getSource().getNumber();
                    }
                }
            }

            // A dimension value is computed only for IN and NOT_IN conditions; other conditions
            // pass an empty value to getDimQFilter.
            String value = "";
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum( sendCondition );
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                //判断发送维度是否为基础数据
                value = ModelUtil.getDimValue( type,text,idStr,valueStr);
            }
            QFilter dimQFilter = ModelUtil.getDimQFilter( type, number, baseEntityId, sendCondition, value );
            // Each sender entry's condition is ANDed onto the shared filter, so all sender
            // conditions must hold together.
            qFilter.and( dimQFilter );

        }

    }
}
