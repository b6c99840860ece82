/*
 * Builds the single ORM input that loads receiver data for a derivation rule. The rule's
 * derivation mode chooses the source: a mapping relationship selects the source and target
 * dimension texts from that relationship's entry rows, while a mapping table reads the rule's
 * mapping entity with its source, target and optional sequence fields. Any other mode yields no
 * input.
 */
package kd.fi.pa.engine.executor;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;

/**
 * @Description 取数推导构建执行器
 */
public class DerivationReceiverBuildExecutor {

    private static final Log logger = LogFactory.getLog(DerivationReceiverBuildExecutor.class);

    private static final String ALGO_KEY = DerivationReceiverBuildExecutor.class.getName();

    private final DerivationRule derivationRule;

    private final DynamicObject analysisModel;

    public DerivationReceiverBuildExecutor(DerivationRule derivationRule, DynamicObject analysisModel) {
        this.derivationRule = derivationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * @Description 构建业务日志数据输入
     * @return kd.bos.algo.input.OrmInput
     **/
    public OrmInput buildAlgoX(){
        //根据取数方式获取对应身份维度信息
        String derivationMode = derivationRule.getDerivationMode();

        // Stays null unless the mode matches one of the two handled cases, so callers must handle
        // a null return.
        OrmInput ormInput = null;

        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP:
                //获取身份关联接收方数据
                ormInput = getReceiverDataByMappingRelationship();
                break;
            case DERIVATION_MAPPING_TABLE:
                //获取映射表接收方数据
                ormInput = getReceiverDataByMappingTable();
                break;
            default:
                break;
        }

        //打印构建结果
        logger.info("[FI-PA] DerivationReceiverBuildExecutor BuildAlgoX success!");

        return ormInput;
    }

    private OrmInput getReceiverDataByMappingRelationship(){
        // Entry columns are aliased to source_dimtext and target_dimtext, the names under which
        // the query result exposes them.
        String selectFields = "entryentity.sourcedimtext source_dimtext,entryentity.targetdimtext target_dimtext";
        Long relationShipId = derivationRule.getMappingRelationShip().getLong("id");
        // Restricts the query to the one relationship referenced by the rule's id.
        QFilter idFilter = new QFilter("id", "=", relationShipId);
        return new OrmInput(ALGO_KEY, "pa_mappingrelationship", selectFields, new QFilter[]{idFilter});
    }

    private OrmInput getReceiverDataByMappingTable() {
        // The rule's mapping map type is used directly as the entity to query.
        String entityNumber = derivationRule.getMappingMapType();
        // Field order follows the HashSet and is therefore unspecified.
        String selectFields = String.join( ",", getBaseDataField());
        QFilter[] qFilter = getBaseDataQFilter();
        return new OrmInput(ALGO_KEY, entityNumber,selectFields, qFilter);
    }

    /**
     * @Description 获取映射表基础数据字段集合
     * @return java.util.Set<java.lang.String>
     **/
    private Set<String> getBaseDataField(){
        // A set, so a field used both as a source and as a target is selected only once.
        Set<String> fieldSet = new HashSet<>();
        //映射表源头维度
        DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
        for(DynamicObject dy:mtSourceEntryEntity){
            String mSourceField = dy.getString("mt_m_sourcefield_number");
            // Source and target field numbers go through FieldUtil.otherFormatAlias before
            // selection, while the sequence field is added as it is.
            String mSourceFieldFormat = FieldUtil.otherFormatAlias( mSourceField );
            fieldSet.add(mSourceFieldFormat);
        }
        //映射表目标维度
        DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
        for(DynamicObject dy:mtTargetEntryEntity){
            String mTargetField = dy.getString("mt_m_targetfield_number");
            String mTargetFieldFormat = FieldUtil.otherFormatAlias( mTargetField );
            fieldSet.add(mTargetFieldFormat);
        }

        //映射表排序字段
        String entrySeqField = derivationRule.getEntrySeqField();
        // The sequence field is selected only when the rule defines a non-empty one.
        if(StringUtils.isNotEmpty( entrySeqField )){
            fieldSet.add(entrySeqField);
        }

        return fieldSet;
    }

    /**
     * @Description 获取映射表基础数据过滤器
     * @return kd.bos.orm.query.QFilter[]
     **/
    private QFilter[] getBaseDataQFilter() {
        // Rows are limited to enable = "1" only when the mapping entity has an enable field;
        // otherwise an empty filter array reads every row.
        if(ModelUtil.isExistField(derivationRule.getMappingMapType(),"enable")){
            return new QFilter[]{new QFilter("enable", "=","1") };
        }
        return new QFilter[]{};
    }

}
