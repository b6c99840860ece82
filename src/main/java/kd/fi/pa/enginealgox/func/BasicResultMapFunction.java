/*
 * Map step that converts each row from a source row layout to a target row layout, using
 * processors built once from both sets of metadata.
 */
package kd.fi.pa.enginealgox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;

public class BasicResultMapFunction extends MapFunction {

    private static final long serialVersionUID = -7683100836143663143L;

    protected final PARowMetaBuilder sourceRowMetaBuilder;

    protected final PARowMetaBuilder targetRowMetaBuilder;

    public BasicResultMapFunction(RowMeta sourceRowMeta, RowMeta targetRowMeta) {
        this.sourceRowMetaBuilder = new PARowMetaBuilder(sourceRowMeta);
        this.targetRowMetaBuilder = new PARowMetaBuilder(targetRowMeta);
    }

    @Override
    public RowX map(RowX rowX) {
        PARowXProcessor sourceRowXProcessor = sourceRowMetaBuilder.create(rowX);
        // The target processor is filled by conversion from the source processor, and its
        // underlying row is what the step emits.
        PARowXProcessor targetRowXProcessor = targetRowMetaBuilder.createConversion(sourceRowXProcessor);
        return targetRowXProcessor.getRowX();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Reports the target layout as this step's output schema.
        return targetRowMetaBuilder.getRowMeta();
    }
}
