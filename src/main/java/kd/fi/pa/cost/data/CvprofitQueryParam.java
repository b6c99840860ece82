/*
 * Carries the inputs of a cost-volume-profit query: analysis type and object, model, organization
 * set, period, and an optional dimension member. It is serialized to JSON inside snapshots and
 * read back from them. The getters for model and dimension ids return null whenever
 * PAUtil.idIsNull flags the stored value, so readers and the equality methods see a single form of
 * an empty id. Equality and hashing cover the query inputs but leave out name and dimensionmember.
 */
package kd.fi.pa.cost.data;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import kd.fi.pa.utils.PAUtil;

/**
 * description: 本量利分析查询参数
 */
public class CvprofitQueryParam implements Serializable {
    private static final long serialVersionUID = 6214497808405405979L;
    private String name;
    private String analysistype;
    private Long analysisobjectId;
    private Long modelId;
    /**
     * Organization ids; scheme validation reports "orgset" as missing when this is null or empty.
     */
    private Set<Long> orgsetId;
    private String periodentity;
    private Long periodId;
    private Long dimensionId;
    private String dimensionmember;
    private String dimensionmember_tag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnalysistype() {
        return analysistype;
    }

    public void setAnalysistype(String analysistype) {
        this.analysistype = analysistype;
    }

    public Long getAnalysisobjectId() {
        return analysisobjectId;
    }

    public void setAnalysisobjectId(Long analysisobjectId) {
        this.analysisobjectId = analysisobjectId;
    }

    public Long getModelId() {
        // Returns null for any id that PAUtil.idIsNull rejects, so a stored empty id and an unset
        // one behave the same downstream.
        if (PAUtil.idIsNull(modelId)) {
            return null;
        }
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Set<Long> getOrgsetId() {
        return orgsetId;
    }

    public void setOrgsetId(Set<Long> orgsetId) {
        this.orgsetId = orgsetId;
    }

    public String getPeriodentity() {
        return periodentity;
    }

    public void setPeriodentity(String periodentity) {
        this.periodentity = periodentity;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDimensionId() {
        // Uses the same normalization as getModelId.
        if (PAUtil.idIsNull(dimensionId)) {
            return null;
        }
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionmember() {
        return dimensionmember;
    }

    public void setDimensionmember(String dimensionmember) {
        this.dimensionmember = dimensionmember;
    }

    /**
     * The tag text is what equals and hashCode compare; the plain dimensionmember field is ignored
     * by them.
     */
    public String getDimensionmember_tag() {
        return dimensionmember_tag;
    }

    public void setDimensionmember_tag(String dimensionmember_tag) {
        this.dimensionmember_tag = dimensionmember_tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CvprofitQueryParam param = (CvprofitQueryParam) o;
        // Getters are compared rather than fields so that the normalized model and dimension ids
        // match. Two params that differ only in name or dimensionmember are equal.
        return Objects.equals(getAnalysistype(), param.getAnalysistype())
                && Objects.equals(getAnalysisobjectId(), param.getAnalysisobjectId())
                && Objects.equals(getModelId(), param.getModelId())
                && Objects.equals(getOrgsetId(), param.getOrgsetId())
                && Objects.equals(getPeriodentity(), param.getPeriodentity())
                && Objects.equals(getPeriodId(), param.getPeriodId())
                && Objects.equals(getDimensionId(), param.getDimensionId())
                && Objects.equals(getDimensionmember_tag(), param.getDimensionmember_tag());
    }

    @Override
    public int hashCode() {
        // Uses the same getters as equals, keeping hash codes consistent with it.
        return Objects.hash(getAnalysistype(), getAnalysisobjectId(), getModelId(), getOrgsetId(), getPeriodentity(), getPeriodId(), getDimensionId(), getDimensionmember_tag());
    }
}
